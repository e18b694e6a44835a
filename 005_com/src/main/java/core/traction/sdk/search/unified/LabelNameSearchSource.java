package core.traction.sdk.search.unified;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.FilteringLabelNameIterator;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;

/**
 * Provides find results for category names (e.g. "Tag Name" in project settings)
 *
 * Label names are looked up by name through the rapid selector rules.
 */
public class LabelNameSearchSource extends AtomSearchSource<LabelName> {

    /**
     * Reads the "inactive" query property, which is false when absent, so only active label names
     * are returned unless the caller asks otherwise.
     */
    private final static ActiveStatusFilter getLabelNameStatusMode(GetProperty queryProps) {
        if (SimpleProperties.loadBoolean(queryProps, "inactive", false)) {
            // include inactive label names as well
            return ActiveStatusFilter.EITHER;
        }

        // by default only active ones
        return ActiveStatusFilter.ACTIVE;
    }

    /**
     * Keeps the compact rapid selector format as the name used for matching and the short name for
     * display, so the two may differ for the same label name.
     */
    private final static class WrappedLabelName extends AbstractUnifiedSearchResult.SimpleNamedObject<LabelName> {

        private WrappedLabelName(LabelName labelName) {
            super(labelName);
        }

        @Override
        public final String getName() {
            return this.getObject().getCompactRapidSelectorFormat();
        }

        @Override
        public final String getDisplayName() {
            return this.getObject().getShortName();
        }

    }

    /**
     * Non-static, so getSource can return the enclosing source instance.
     */
    private final class LabelNameSearchResult extends AbstractUnifiedSearchResult<LabelName> implements UnifiedSearchResult<LabelName> {

        private final Location location;

        private LabelNameSearchResult(LabelName labelName, Location location, ScoredHit scoredHit) {
            super(new WrappedLabelName(labelName), scoredHit);
            this.location = location;
        }

        @Override
        public final UnifiedSearchSource<LabelName> getSource() {
            return LabelNameSearchSource.this;
        }

        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {

            // SETUP links to the owning project's category settings; every other location, and
            // SETUP without a project, falls back to the label's own page.
            switch (this.location) {
            case SETUP:
                // label names come from projects, so good to go if we have a project...
                // if we don't we are probably in an aggregated query, so fall
                // through to the normal url as a fall back
                final Project project = this.getObject().getProject();
                if (project != null) {
                    return urlgen.projectSetup(project, "categories");
                }
                // Leaving the switch here, rather than returning, is what lets a label name
                // without a project reach the plain label url.
                break;
            case NORMAL:
            default:
                break;
            }

            return urlgen.label(this.getObject());
        }

        @Override
        public final void modifyScope(Scope scope) {
            LabelNameTag.setCurrentLabelName(scope, this.getObject());
        }

    }

    @Override
    public final Class<LabelName> getResultType() {
        return LabelName.class;
    }

    @Override
    protected final ScoredHit createScoredHitForSyntheticMatch(UnifiedSearchQuery query, LabelName object) {
        // Synthetic matches are scored against this source's query properties for the query, not
        // against a find context.
        return ScoredHitProviders.getScoredHit(query, getSourceQueryProperties(query), object);
    }

    @Override
    protected Location getRequestedLocation(UnifiedSearchFindContext<LabelName> findContext) {
        // always normal.
        return Location.NORMAL;
    }

    @Override
    protected Location getRequestedLocationForSyntheticResult(UnifiedSearchQuery query) {
        // always normal.
        return Location.NORMAL;
    }

    /**
     * Whatever location is requested, results are always placed as NORMAL, so the SETUP branch of
     * getUrl is only reached if a result is built with SETUP directly.
     */
    @Override
    protected Location getAllowedLocation(Context context, LabelName object, Location requested) {
        // only normal allowed
        return Location.NORMAL;
    }

    @Override
    protected final UnifiedSearchResult<LabelName> createNormalResult(LabelName result, Location location, ScoredHit hit) {
        return new LabelNameSearchResult(result, location, hit);
    }

    @Override
    protected final Iterator<UnifiedSearchResult<? extends LabelName>> find(UnifiedSearchFindContext<LabelName> findContext) {

        List<UnifiedSearchResult<? extends LabelName>> results = new ArrayList<UnifiedSearchResult<? extends LabelName>>();
        final UnifiedSearchQuery query = findContext.getQuery();
        query.getContext();

        // we get back the visible labelNames from our search helper
        LabelNameIterator labelNamesByLookup = getLabelNames(findContext);

        // Each candidate is scored by the find context; a score of exactly zero means no match and
        // the label name is dropped.
        while (labelNamesByLookup.hasNext()) {

            final LabelName modLabelName = labelNamesByLookup.next();
            final ScoredHit scoredHit = findContext.createScoredHit(modLabelName);

            if (scoredHit.getScore()!=0) {
                results.add(createNormalResult(modLabelName, Location.NORMAL, scoredHit));
            }
        }

        // sort the results by relevance score
        if (!query.skipSorting()) {
            // Sorting is skipped only when the query asks for it, in which case the lookup order
            // is kept.
            results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
        }

        return results.iterator();

    }

    @Override
    protected Function<? super LabelName, ScoredHit> createScoredHitProvider(
            UnifiedSearchFindContext<LabelName> findContext) {

        return ScoredHitProviders.getDefaultLabelNameHitProvider(findContext.getQuery(), findContext.getSourceQueryProperties());
    }

    protected LabelNameIterator getLabelNames(UnifiedSearchFindContext<LabelName> findContext) {
        // leverage the best code we have to match the actual rapid selector
        // rules, but since we are bypassing the rendering of an actual rapid
        // selector, we have to walk it to match the best labelName we can
        // find
        return getLabelNamesByRapidSelectorLoookup(findContext);
    }

    /**
     * Parses the query into label names, then keeps only those in projects the user may see with
     * the requested permission and status.
     */
    protected final LabelNameIterator getLabelNamesByRapidSelectorLoookup(UnifiedSearchFindContext<LabelName> findContext) {

        try {
            // note: using query.getText() here because we only want
            // the query text itself.
            return new FilteringLabelNameIterator(new CollectionLabelNameIterator(Arrays.asList(parseLabelNames(findContext.getQuery()))),
                    LabelNameProjectFilter.onlyThese(getPermissionProjects(findContext)));
        } catch (UnrecognizedLabelException ule) {
            // ok, the last part is not a valid name, so we have nothing
        }

        return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
    }

    /**
     * Projects come from the query's context, so visibility follows the current user, and the
     * status mode follows the "inactive" property.
     */
    protected final Collection<? extends Project> getPermissionProjects(UnifiedSearchFindContext<LabelName> findContext) {
        final UnifiedSearchQuery query = findContext.getQuery();
        // what projects can the current user see with the requested permission and status

        return Arrays.asList(query.getContext().getProjects().getProjects(
                      getPermission(findContext.getSourceQueryProperties()),
                      getLabelNameStatusMode(findContext.getSourceQueryProperties())));
    }

    /**
     * Resolves the normalized query text to label names through the rapid selector,
     * limited to the request's only project if there is one.
     */
    private static final LabelName[] parseLabelNames(UnifiedSearchQuery query) throws UnrecognizedLabelException {
        // The text is normalized before lookup, and the request's only project, when set, narrows
        // where names are looked up.
        return RapidSelector_.findLabelNames(((Context_)query.getContext()).urlspec,
                                             LabelNameUtil.getNormalizedLabelName(query.getText()),
                                             query.getContext().getDefaultJournalRequest().getOnlyProject());
    }

}
