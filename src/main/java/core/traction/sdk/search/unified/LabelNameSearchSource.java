/*
 * Answers unified-search queries for label names. find takes candidates from getLabelNames, which
 * by default resolves the normalized query text through RapidSelector_ and keeps only labels in
 * projects the context grants for the requested permission and status mode. find then scores each
 * label with the find context, drops zero scores and sorts unless the query asks to skip sorting.
 * Each kept label becomes a LabelNameSearchResult that links to the label page, or to the
 * project's categories setup page when its location is SETUP. The location hooks here all return
 * NORMAL.
 */
package core.traction.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.LabelNameProjectFilter;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredHitProviders;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.tag.LabelNameTag;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.UnifiedSearchUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;

/**
 * Label name source
 */
public class LabelNameSearchSource extends AtomSearchSource<LabelName> {
    /**
     * Setting the "inactive" source property to true widens the project lookup to active and
     * inactive projects (EITHER); when it is absent or false, only ACTIVE projects count.
     */
    private static final ActiveStatusFilter getLabelNameStatusMode(GetProperty queryProps) {
        if (SimpleProperties.loadBoolean(queryProps, "inactive", false)) {
            return ActiveStatusFilter.EITHER;
        } else {
            return ActiveStatusFilter.ACTIVE;
        }
    }

    /**
     * Gives a label name the compact RapidSelector format as its name and the short name as its
     * display name.
     */
    private static final class WrappedLabelName extends AbstractUnifiedSearchResult.SimpleNamedObject<LabelName> {
        private WrappedLabelName(LabelName labelName) {
            super(labelName);
        }

        @Override public final String getName() {
            return getObject().getCompactRapidSelectorFormat();
        }

        @Override public final String getDisplayName() {
            return getObject().getShortName();
        }
    }

    /**
     * The location is fixed when the result is built and only affects the URL that getUrl
     * produces.
     */
    private final class LabelNameSearchResult extends AbstractUnifiedSearchResult<LabelName> implements UnifiedSearchResult<LabelName> {
        private final AtomSearchSource.Location location;

        private LabelNameSearchResult(LabelName labelName, Location location, ScoredHit scoredHit) {
            super(new WrappedLabelName(labelName), scoredHit);
            this.location = location;
        }

        @Override public final UnifiedSearchSource<LabelName> getSource() {
            return LabelNameSearchSource.this;
        }

        /**
         * Only a SETUP result whose label has a project goes to that project's "categories" setup
         * page; every other case falls through to the plain label URL.
         */
        @Override public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            switch (location) {
                case SETUP:
                    Project project = getObject().getProject();
                    if (project != null) {
                        return urlgen.projectSetup(project, "categories");
                    }
                    // A SETUP label without a project has no setup page to open, so it uses the
                    // label URL below.
                    break;
                default:
                    break;
            }
            return urlgen.label(getObject());
        }

        /**
         * Makes this label the current label name in the scope.
         */
        @Override public final void modifyScope(Scope scope) {
            LabelNameTag.setCurrentLabelName(scope, getObject());
        }
    }

    public LabelNameSearchSource(Configuration config) {
        super(config);
    }

    @Override public final Class<LabelName> getResultType() {
        return LabelName.class;
    }

    /**
     * A synthetic match is not produced by find, so it is scored directly from the query and the
     * query's source properties.
     */
    @Override protected final ScoredHit createScoredHitForSyntheticMatch(UnifiedSearchQuery query, LabelName labelName) {
        return ScoredHitProviders.getScoredHit(query,
                getSourceQueryProperties(query),
                labelName
        );
    }

    @Override protected AtomSearchSource.Location getRequestedLocation(UnifiedSearchFindContext<LabelName> findContext) {
        return AtomSearchSource.Location.NORMAL;
    }

    @Override protected AtomSearchSource.Location getRequestedLocationForSyntheticResult(UnifiedSearchQuery query) {
        return AtomSearchSource.Location.NORMAL;
    }

    /**
     * Returns NORMAL whatever the context, label or requested location.
     */
    @Override protected AtomSearchSource.Location getAllowedLocation(Context context, LabelName atom, Location location) {
        return AtomSearchSource.Location.NORMAL;
    }

    @SuppressWarnings("unchecked")
    @Override protected final UnifiedSearchResult<LabelName> createNormalResult(LabelName atom, AtomSearchSource.Location location, ScoredHit scoredHit) {
        return new LabelNameSearchResult(atom, location, scoredHit);
    }

    /**
     * Builds the whole result list before returning, so the returned iterator walks a finished,
     * possibly sorted list.
     */
    @Override protected final Iterator<UnifiedSearchResult<? extends LabelName>> find(UnifiedSearchFindContext<LabelName> findContext) {
        List<UnifiedSearchResult<? extends LabelName>> results = new ArrayList<>();
        UnifiedSearchQuery query = findContext.getQuery();
        Context context = query.getContext();

        for (LabelNameIterator it = getLabelNames(findContext); it.hasNext();) {
            LabelName labelName = it.next();
            ScoredHit hit = findContext.createScoredHit(labelName);
            // A score of zero means the label did not match the query, so it is left out.
            if (hit.getScore() != 0) {
                results.add(createNormalResult(labelName, Location.NORMAL, hit));
            }
        }

        // we usually always need to sort, but in some cases (like rapid selector) we are already sorted
        if (!query.skipSorting()) {
            // Orders results by matched score; when the query skips sorting, the lookup order is
            // kept.
            results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
        }

        return results.iterator();
    }

    @Override
    protected Function<? super LabelName, ScoredHit> createScoredHitProvider(
        UnifiedSearchFindContext<LabelName> findContext
    ) {
        return ScoredHitProviders.getDefaultLabelNameHitProvider(findContext.getQuery(), findContext.getSourceQueryProperties());
    }

    /**
     * Subclasses can override this to supply candidates another way; the default is the
     * RapidSelector lookup.
     */
    protected LabelNameIterator getLabelNames(UnifiedSearchFindContext<LabelName> findContext) {
        return getLabelNamesByRapidSelectorLoookup(findContext);
    }

    /**
     * Looks up the label names for the query text via RapidSelector, keeping
     * only those in projects the permission allows.
     */
    protected final LabelNameIterator getLabelNamesByRapidSelectorLoookup(
        UnifiedSearchFindContext<LabelName> findContext
    ) {
        try {
            Collection<? extends LabelName> labels = parseLabelNames(findContext.getQuery());

            // Collecting into a LinkedHashSet drops duplicate labels while keeping the lookup
            // order, which matters when sorting is skipped.
            return new CollectionLabelNameIterator(
                labels.stream()
                      .filter(LabelNameProjectFilter.onlyThese(getPermissionProjects(findContext)))
                      .collect(Collectors.toCollection(LinkedHashSet::new))
            );
        } catch(UnrecognizedLabelException e) {
            // ignore
        }
        // Query text that RapidSelector does not recognize gives no results rather than an error.
        return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
    }

    /**
     * Asks the context for the projects that match the permission taken from the source properties
     * and the status mode chosen by the "inactive" property.
     */
    protected final Collection<? extends Project> getPermissionProjects(UnifiedSearchFindContext<LabelName> findContext) {
        UnifiedSearchQuery query = findContext.getQuery();
        return query.getContext().getProjects().get(getPermission(findContext.getSourceQueryProperties()),
                getLabelNameStatusMode(findContext.getSourceQueryProperties()));
    }

    /**
     * Casts the context to Context_ to reach its urlspec, so another Context type fails with
     * ClassCastException; the lookup also receives the default journal request's only-project.
     */
    private static final Collection<? extends LabelName> parseLabelNames(UnifiedSearchQuery query) throws UnrecognizedLabelException {
        return java.util.Arrays.asList(RapidSelector_.findLabelNames(((Context_)query.getContext()).urlspec,
            LabelNameUtil.getNormalizedLabelName(query.getText()),
            query.getContext().getDefaultJournalRequest().getOnlyProject()));
    }
}
