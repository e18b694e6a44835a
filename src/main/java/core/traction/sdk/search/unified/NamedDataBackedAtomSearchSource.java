package core.traction.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.search.HasBasicPropertiesQuery;
import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.UnifiedSearchUtil;

import core.traction.journal.atom.data.NamedAtomData;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Abstract class for implementing an AtomSearchSource that uses a NamedAtomData
 * as a backing. This facilitates mapping the search result score to whatever
 * wrapper is used.
 */
public abstract class NamedDataBackedAtomSearchSource<
    A extends HasBasicProperties,
    D extends NamedAtomData<?>,
    Q extends HasBasicPropertiesQuery<A, M>,
    M>
    extends AtomSearchSource<A> {

    public NamedDataBackedAtomSearchSource(Configuration config) {
        super(config);
    }

    /**
     * Matches are turned into results through the find context, so location and permission
     * handling stay in the shared result creation.
     */
    protected Iterator<UnifiedSearchResult<? extends A>> find(UnifiedSearchFindContext<A> findContext) {
        UnifiedSearchQuery query = findContext.getQuery();
        // The return value is unused; only the call is made.
        query.getContext();

        Q sdkQuery = getOrCreateSdkQuery(findContext);

        // now do the search
        List<UnifiedSearchResult<? extends A>> results =  getMatches(findContext, sdkQuery)
                .map(result -> findContext.createResult(result.getResult(), result.getScoredHit()))
                .collect(Collectors.toList());

        // we usually always need to sort, but in some cases (like rapid selector) we are already sorted
        if (!query.skipSorting()) {
            results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
        }

        return results.iterator();
    }

    /**
     * Implementations may cache the query per find context, so scoring and matching share one
     * instance.
     */
    protected abstract Q getOrCreateSdkQuery(UnifiedSearchFindContext<A> findContext);

    protected abstract Stream<ScoredResult<A>> getMatches(UnifiedSearchFindContext<A> findContext, Q sdkQuery);
}
