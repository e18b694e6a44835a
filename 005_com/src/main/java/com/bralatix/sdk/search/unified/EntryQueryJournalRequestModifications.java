/*
 * Builds the settings that turn a unified search query into an entry journal request, then applies
 * them. The createInstance factories read the source query properties and the source's general
 * parameters once: the project, a one-letter volume, the entry-type and author filters, and a
 * combined search expression. The results are stored in final fields, and the getters report them
 * through the sticky-modification interface. Most other getters return null, empty lists or fixed
 * numbers. createJournalRequest copies either the scope's current request or the context's default
 * request and passes it to setUpJournalRequest, which applies these modifications and then sets
 * the source-specific flags.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.User;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.StaticFilterProvider;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Sticky journal request modifications used to build journal requests for entry queries
 * in unified search.  Apart from the filter settings, the volume, the project and a search
 * expression combined from the query text and the source query properties, it leaves the
 * journal request as it is.
 */
public final class EntryQueryJournalRequestModifications implements StickyJournalRequestModifications {


    /**
     * Kept so that getFocusRange can read today's date and setUpJournalRequest can reach the
     * default request and current scope after construction.
     */
    private final Context context;
    private final AbstractEntrySearchSource.GeneralParameters general;
    private final String proj;
    /**
     * Held as a single char from getRequestedVolume; getVolume turns it into a one-character
     * string.
     */
    private final char volume;
    private final JournalRequest.FilterProvider filterProvider;
    private final SearchExpression useSearch; // can be null




    /**
     * Convenience overload that takes the query and source properties from an existing find
     * context.
     */
    public static final EntryQueryJournalRequestModifications createInstance(
            UnifiedSearchFindContext<? extends Entry> findContext, AbstractEntrySearchSource.GeneralParameters general) {
        return createInstance(findContext.getQuery(), findContext.getSourceQueryProperties(), general);
    }



    /**
     * Create a new instance.
     *
     * @param query the unified search query
     * @param sourceQueryProps the properties of the source query
     * @param general the general parameters of the search source
     *
     * @return an instance
     */
    public static final EntryQueryJournalRequestModifications createInstance(UnifiedSearchQuery query, GetProperty sourceQueryProps, AbstractEntrySearchSource.GeneralParameters general) {
        // Every value below is computed once here, so later changes to sourceQueryProps do not
        // reach an instance already built.
        final Context context = query.getContext();

        final String proj = getProj(sourceQueryProps);
        final char volume = getRequestedVolume(general);

        final Set<String> entryTypes = getEntryTypesFilter(general);

        // The author filter type decides whether any author ids are read at all.
        final JournalRequest.AuthorFilterType authorFilterType= getAuthorFilterType(sourceQueryProps);

        // custom authors are only loaded for the custom author filter type
        final ImmutableSet<User> authors;
        if (authorFilterType==JournalRequest.AuthorFilterType.CUSTOM) {
            authors = getCustomAuthors(context, sourceQueryProps);
        } else {
            authors = ImmutableSet.of();
        }
        final JournalRequest.FilterProvider filterProvider = StaticFilterProvider.createInstance(authorFilterType, authors, entryTypes);

        // the combined search expression is exposed through getSearch()
        general.getOnlyIndexTypeName();
        // A null result here is kept as null in useSearch and reported as an empty string by
        // getSearch.
        final SearchExpression search = getSearchExpression(query, sourceQueryProps, general);

        return new EntryQueryJournalRequestModifications(context, general, proj, volume, filterProvider, search);

    }



    /**
     * Maps the source's search scope to a volume letter: "title" gives 't' and "all" gives 'n'.
     * Any other scope, such as "suggestion", gives 'y' if the source searches items by default and
     * 's' if it does not.
     */
    public static final char getRequestedVolume(AbstractEntrySearchSource.GeneralParameters general) {
        switch (general.getSearchScope()) {
        case "title": {
            return 't';
        }
        case "all": {
            return 'n';
        }
        default : {
            if (general.searchItemsByDefault()) {
                return 'y';
            }
            return 's';
        }
        }
    }


    public static final String getProj(GetProperty sourceQueryProps) {
        // Falls back to "*" when the source query has no filter_proj property.
        return SimpleProperties.loadString(sourceQueryProps, "filter_proj", "*");
    }



    /**
     * Build the expression.
     *
     * @param query the unified search query
     * @param sourceQueryProps the properties of the source query
     * @param general the general parameters of the search source
     *
     * @return the expression
     */
    public static final SearchExpression getSearchExpression(UnifiedSearchQuery query, GetProperty sourceQueryProps, AbstractEntrySearchSource.GeneralParameters general) {
        // Joins up to four optional filters: the query text, an index entry type filter, an
        // incomplete-status filter and a goal filter. Any filter left null is passed to
        // getConjunction as null.
        final Context context = query.getContext();

        query.getCurrentGoalId();

        SearchExpression optionalQueryFilter = null;
        if (query.hasQueryText()) {
            StringBuilder scopedFullTextSpec = new StringBuilder(100);
            scopedFullTextSpec.append(NativeFulltextSearchUtil.createContentSearchExpressionString(query.getText(), SearchQuery.WildcardMode.PREFIX, general.getSearchScope(), false));
            final String queryText = query.getText();
            // StringUtils.length returns 0 for null, so at least two characters are needed. For
            // example, text "ab" with scope "suggestion" and only-type "task" gives the content
            // expression followed by " OR f(...)" on project_name. Other type names add nothing.
            if (StringUtils.length(queryText)>1 && "suggestion".equals(general.getSearchScope()) && general.getOnlyIndexTypeName()!=null) {
                final String typeName = general.getOnlyIndexTypeName();
                switch (typeName) {
                case "goal":
                case "milestone":
                case "task":
                case "event": {
                    scopedFullTextSpec.append(" OR ");
                    scopedFullTextSpec.append(getProjectNameFilter(query.getText()));
                }
                }
            }
            // If the infix text fails to parse, a warning is logged and optionalQueryFilter stays
            // null. The query text then drops out of the conjunction instead of failing the
            // search.
            try {
                optionalQueryFilter = SdkServiceUtil.createSearchExpressionFromInfix(query.getContext(), null,scopedFullTextSpec.toString());
            } catch (InvalidSearchException e) {
                Debug.logWarning(Debug.sdk, e, "Failed to create fulltext query for suggestions: " + scopedFullTextSpec);
            }
        }

        // supplemental filter based on index entry type
        SearchExpression useEntryTypeFilter = null;
        // Applied only when templates are included and at least one entry type was requested; a
        // null or empty list skips it.
        if (general.includeTemplates() && !CollectionsUtil.isNullOrEmpty(general.getRequestedIndexEntryTypes())) {
            useEntryTypeFilter = SdkServiceUtil.getSearchForIndexTypes(query.getContext(), general.getRequestedIndexEntryTypes(), false);
        }

        SearchExpression completionStatusFilter = null;
        // Added only when filter_tododone is set and filter_tododone_include_closed is not. If
        // building it fails, a warning is logged and the search goes on without a status filter.
        if (sourceQueryProps.getBooleanProperty("filter_tododone") && !sourceQueryProps.getBooleanProperty("filter_tododone_include_closed")) {
            try {
                completionStatusFilter = context.getSdkFactory().createInfixExpression(SdkServiceUtil.getIncompleteStatusFilterSearchExpressionInfixFormat(), 2, (Project[]) null, context);
            } catch (InvalidSearchException e) {
                Debug.logWarning(Debug.unifiedsearch, e, "Failed to set up incomplete status filter for "+query);
            }
        }

        SearchExpression noGoalsFilter = null;
        if (general.anyMilestone()) {
            // The Safe variant is parsed against the context's default journal request, not a
            // per-query one.
            noGoalsFilter = SdkServiceUtil.createSearchExpressionFromInfixSafe(context.getDefaultJournalRequest(), getNoGoalFilter());
        }
        return SearchExpression.getConjunction(optionalQueryFilter, useEntryTypeFilter, completionStatusFilter, noGoalsFilter);
    }


    private static final String getProjectNameFilter(String queryText) {
        // Wraps an EntryField search filter on project_name for the raw query text in f(...), so
        // that it can be ORed onto the content expression.
        return "f("+EntryField.createSearchFilter("project_name", queryText)+")";
    }


    private static final String getNoGoalFilter() {
        return "f("+EntryField.createSearchFilter("goal", "")+")";
    }


    /**
     * Build the set of entry-types to filter based on the requested entry-types.
     *
     * @return the set of entry-type names
     */
    public static final Set<String> getEntryTypesFilter(AbstractEntrySearchSource.GeneralParameters general) {
        // With no requested types the set is {"normal"}, or {"normal", "template"} when templates
        // are included. A non-null but empty list gives an empty set, not the defaults.
        if (general.getRequestedIndexEntryTypes()==null) {
            if (general.includeTemplates()) {
                return ImmutableSet.of("normal", "template");
            }
            return ImmutableSet.of("normal");
        } else {
            return ImmutableSet.copyOf(general.getRequestedIndexEntryTypes().stream()
                    .map(ConfiguredElement::getName)
                    .iterator());
        }
    }




    public static final JournalRequest.AuthorFilterType getAuthorFilterType(GetProperty sourceQueryProperties) {
        // Passes EVERYONE to fromName as the default for the filter_author_type property.
        return JournalRequest.AuthorFilterType.fromName(sourceQueryProperties.getProperty("filter_author_type"), JournalRequest.AuthorFilterType.EVERYONE);
    }



    public static final ImmutableSet<User> getCustomAuthors(Context context, GetProperty sourceQueryProperties) {
        // The filter_author_ids property is handed unchanged to the factory; the result is placed
        // in an immutable set, so duplicates collapse.
        return ImmutableSet.copyOf(context.getSdkFactory().createUsersFromIdsOrNames(sourceQueryProperties.getProperty("filter_author_ids")));
    }


    /**
     * Creates a new journal request modifications instance.
     *
     * @param context the context
     * @param general the general parameters of the search source
     */
    private EntryQueryJournalRequestModifications(Context context, AbstractEntrySearchSource.GeneralParameters general, String proj,
            char volume, JournalRequest.FilterProvider filterProvider, SearchExpression search) {
        super();
        this.context = context;
        this.general = general;
        this.proj = proj;
        this.volume = volume;
        this.filterProvider = filterProvider;
        this.useSearch = search;
    }




    @Override
    public final JournalRequest.FilterProvider getFilterProvider() {
        return filterProvider;
    }



    @Override
    public final String getRequestType() {
        return null;
    }



    @Override
    public final String getRenderer() {
        return null;
    }



    @Override
    public final String getVolume() {
        return String.valueOf(volume);
    }



    @Override
    public final String getCommentVolume() {
        return null;
    }



    @Override
    public final String getFocusRangeStartDate() {
        return null;
    }



    @Override
    public final String getFocusRangeEndDate() {
        return null;
    }



    @Override
    public final String getFocusRangeSlice() {
        return null;
    }



    @Override
    public final Date getCurrentFocusRangeFocusDate() {
        return null;
    }



    @Override
    public final DateRange getFocusRange() {
        // An all-time range anchored at today's date, not a focus range from the request.
        return StandardDateRange.createSimpleAllInstance(context.getTodaysDate());
    }



    @Override
    public final String getProj() {
        return proj;
    }



    @Override
    public final String getFind() {
        return null;
    }

    @Override
    public final String getSearch() {
        // Returns an empty string instead of null when no filter parts were built.
        if (useSearch==null) {
            return "";
        }
        return useSearch.getInfixExpression();
    }


    @Override
    public final Class<? extends EntryFormat> getDefaultEntryFormat() {
        return null;
    }



    @Override
    public final Class<? extends EntryFormat> getEntryFormat() {
        return null;
    }



    @Override
    public final int getSort() {
        // A fixed sort code, the same for every query.
        return 25;
    }



    @Override
    public final Comparator<? super Entry> getCustomSortComparator() {
        return null;
    }



    @Override
    public final String getExcludeEntryTypes() {
        return null;
    }



    @Override
    public final String getIncludeEntryTypes() {
        return null;
    }



    @Override
    public final boolean skipComments() {
        return false;
    }



    @Override
    public final Iterable<StickyJournalRequestModifications.SearchModification> getStandardSearchModifications() {
        return ImmutableList.of();
    }



    @Override
    public final Iterable<StickyJournalRequestModifications.SearchModification> getCustomSearchModifications() {
        return ImmutableList.of();
    }



    @Override
    public final int getSuggestedMaxCandidateResults() {
        return 100;
    }

    public final AbstractEntrySearchSource.GeneralParameters getGeneralParameters() {
        return general;
    }


    // ---------------------------------------------------------------------------




    public final JournalRequest createJournalRequest(Scope scope) {
        // Works on the result of copy(), not on the scope's request itself, so the setup below is
        // applied to that result.
        final JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        setUpJournalRequest(jreq);
        return jreq;
    }




    public final JournalRequest createJournalRequest() {
        final JournalRequest jreq = context.getDefaultJournalRequest().copy();
        setUpJournalRequest(jreq);
        return jreq;
    }




    public final void setUpJournalRequest(JournalRequest jreq) {
        // Uses the context's current scope, not the scope given to createJournalRequest(Scope).
        QueryBuilder.applyStickyJournalRequestModifications(this, jreq, context.getCurrentScope());

        // These settings are made after the sticky modifications, so their values are the ones
        // left on the request even if the apply step set the same fields.
        jreq.setDraftPreviewMode(general.draftPreviewMode());
        jreq.setIncludeHiddenArticles(general.includeHidden());
        // Passes 0 and the source's max results to the no-chunking setup, which bounds the result
        // count by the source's configuration.
        QueryBuilder.modifyJournalRequestForNoChunking(jreq, 0, general.getMaxResults());
        jreq.setShowImages(false);
    }





}
