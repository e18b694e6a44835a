/*
 * Runs a find for search sources backed by a typed SDK query. A subclass supplies the query and a
 * stream of scored matches. find turns each match into a result through the find context, collects
 * the results into a list, and sorts them by score unless the query asks to skip sorting.
 */
package core.traction.sdk.search.unified;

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
 * Provides a base implementation for any result type where there is a NamedAtomData
 * class backing the search.
 */
public abstract class NamedDataBackedAtomSearchSource<
        A extends HasBasicProperties,
        D extends NamedAtomData<?>,
        Q extends HasBasicPropertiesQuery<A, M>,
        M> extends AtomSearchSource<A> {

    @Override
    protected Iterator<UnifiedSearchResult<? extends A>> find(UnifiedSearchFindContext<A> findContext) {

        final UnifiedSearchQuery query = findContext.getQuery();
        query.getContext();

        // The query is fetched once, before matching, and that same instance is handed to
        // getMatches.
        final Q sdkQuery = getOrCreateSdkQuery(findContext);

        // Each match keeps the scored hit it came with, so the later sort orders results by the
        // scores getMatches assigned.
        final List<UnifiedSearchResult<? extends A>> results = getMatches(findContext, sdkQuery)
                .map(matchedResult -> findContext.createResult(matchedResult.getResult(), matchedResult.getScoredHit()))
                .collect(Collectors.toList());

        // sort the results by relevance score
        if (!query.skipSorting()) {
            results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
        }

        return results.iterator();

    }

    /**
     * Supplies the SDK query for this find; find passes the returned query straight to getMatches.
     */
    protected abstract Q getOrCreateSdkQuery(UnifiedSearchFindContext<A> findContext);

    /**
     * Must pair every matched object with its scored hit; the stream needs no particular order
     * when sorting is enabled, because find sorts afterwards.
     */
    protected abstract Stream<ScoredResult<A>> getMatches(UnifiedSearchFindContext<A> findContext, Q sdkQuery);

}
