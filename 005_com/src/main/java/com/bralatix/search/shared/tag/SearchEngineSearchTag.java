package com.bralatix.search.shared.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.HasResponseCode;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.LocalJournalRequestModifications;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SearchQuery.RequestedMode;
import com.bralatix.search.shared.tag.SearchEngineTag.SelectedSearchEngine;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>Perform a search with the selected search engine and set the query
 * result as current in the scope.</p>
 */
public class SearchEngineSearchTag
extends ConditionalWithResourcesTag {

    /**
     * {@link #tryToLoadResource(Scope)} sets this variable to the results
     * link that represents the search query performed.
     */
    private static final String VAR_SEARCH_RESULTS_URL = "searchengine.results.url";

    /**
     * This variable is set by {@link #tryToLoadResource(Scope)} from the
     * {@link Exception#getMessage()} if the engine returned an error.
     *
     * @see QueryResult#wasSuccessful
     * @see QueryResult#getError
     * @see SearchQuery#run
     */
    public static final String VAR_ERROR_MESSAGE = "searchengine.errormessage";

    /**
     * Names a global variable whose cached query result is reused instead of running a new search.
     */
    public static final String ATTR_GET_VARIABLE = "getvariable";
    /**
     * Names a global variable that receives the query result so later tags can reuse it through
     * getvariable.
     */
    public static final String ATTR_SET_VARIABLE = "setvariable";
    public static final String PROP_NAME_ENGINE = "engine";
    public static final String ATTR_CASE_SENSITIVE = "caseSensitive";
    public static final String ATTR_MODE = "mode";

    /**
     * Finds and retrieves the value of an attribute on the given {@code tag}'s
     * from the {@code scope}. If no attribute value exists with the given
     * {@code attrAndUrlParamName} name, the current URL parameter value is
     * used in its place. If nothing is found, {@code defaultVal} is used.
     * 
     * @param scope The scope to locate the attribute value in.
     * @param tag The tag to extract the attribute value from.
     * @param attrAndUrlParamName The name of the attribute and/or parameter to
     * resolve and retrieve.
     * @param defaultVal The default value to use if no attribute value or URL
     * property can be found.
     * @return The attribute value, URL property value, or {@code defaultVal},
     * respectively.
     */
    public static final String getAttributeOrURLParameterValue(Scope scope, Tag tag, String attrAndUrlParamName, String defaultVal) {
        // A tag attribute, even an empty one, always wins over the URL parameter of the same name.
        String val = tag.getAttributeValue(attrAndUrlParamName, scope, null);
        if (val == null) {
            // The URL value is read as a space-split string, and defaultVal is returned when the
            // parameter is missing too.
            val = SimpleProperties.loadSplitString(scope.getContext().getUrl(), attrAndUrlParamName, " ", defaultVal);
        }
        return val;
    }

    public static final <Q extends QueryResult<?, ?>> Q getCurrentResult(Scope scope, Class<? extends Q> type) {
        // Returns null when the current query result is not of the requested type.
        return ObjectsUtil.castIfAssignmentCompatible(scope.getCurrent(QueryResult.class), type);
    }

    public static final SelectedSearchEngine getDefaultSelectedSearchEngine(Tag tag, Scope scope) {
        // Looks up the engine by the "engine" property name, passing true for both trailing
        // options.
        return SearchEngineTag.getSelectedSearchEngine(tag, scope, PROP_NAME_ENGINE, PROP_NAME_ENGINE, true, true);
    }

    /**
     * Sets the {@link #VAR_SEARCH_RESULTS_URL} in {@code scope} to {@code url},
     * which represents the search query performed and results set by this tag.
     * 
     * @param scope The scope to set the variable to.
     * @param url The URL to set.
     */
    private static final void setResultsUrl(Scope scope, String url) {
        scope.setVariable(VAR_SEARCH_RESULTS_URL, url);
    }

    /**
     * Resolves each query parameter lazily from the tag and scope, so subclass overrides of the
     * getters take effect when the engine reads them.
     */
    private final class Parameters
    implements SearchQuery.Parameters {

        private final SearchEngine<?, ?> engine;
        private final Scope scope;

        private Parameters(SearchEngine<?, ?> engine, Scope scope) {
            this.engine = engine;
            this.scope = scope;
        }

        @Override
        public final RequestedMode getRequestedMode() {
            return SearchEngineSearchTag.this.getRequestedMode(scope);
        }
        @Override
        public final String getQuery() {
            return SearchEngineSearchTag.this.getQueryString(scope);
        }
        @Override
        public final String getQueryType() {
            return SearchEngineSearchTag.this.getSearchType(scope);
        }
        @Override
        public final List<? extends SearchFilter> getFilters() {
            return SearchEngineSearchTag.this.getFilters(scope, engine);
        }
        @Override
        public final String getSortBy() {
            return SearchEngineSearchTag.this.getSortBy(scope);
        }
        @Override
        public final String getTypes() {
            return SearchEngineSearchTag.this.getTypes(scope);
        }
        @Override
        public final String getStatuses() {
            return SearchEngineSearchTag.this.getStatuses(scope);
        }
        @Override
        public final String getFacets() {
            return SearchEngineSearchTag.this.getFacets(scope);
        }
        @Override
        public final String getProj() {
            return SearchEngineSearchTag.this.getProj(scope);
        }
        @Override
        public final String getSimilarTo() {
            return SearchEngineSearchTag.this.getSimilarTo(scope);
        }
        @Override
        public final String getSimilarType() {
            return SearchEngineSearchTag.this.getSimilarType(scope);
        }
        @Override
        public final QueryDateRangeUtil.QueryDateRange getDateRange() {
            // Rebuilt on each call from the date attributes or URL parameters of this tag.
            return QueryDateRangeUtil.getQueryDateRange(getQueryDateRangeParams(scope));
        }
        @Override
        public final boolean includeTemplates() {
            return SearchEngineSearchTag.this.includeTemplates(scope);
        }
        @Override
        public final SearchTagAttributes getAttributes() {
            return new SearchTagAttributes(SearchEngineSearchTag.this, scope);
        }
        @Override
        public final GetProperty getOtherProperties() {
            return SearchEngineSearchTag.this.getOtherQueryProperties(scope);
        }
        @Override
        public final boolean useCaseSensitiveQuery() {
            return SearchEngineSearchTag.this.useCaseSensitiveQuery(scope);
        }

    }

    /**
     * {@link LocalJournalRequestModifications} that applies this tag's
     * chunking, max, duplicates and unified search attributes to the
     * journal request.
     */
    protected final LocalJournalRequestModifications defaultLocalJournalRequestModifications = new LocalJournalRequestModifications() {
        // Each override reads its attribute from the scope passed at call time, so one shared
        // instance serves every evaluation.
        @Override public final boolean supportsChunking(Scope scope) {
            return SearchEngineSearchTag.this.supportsChunking(scope);
        }
        @Override public final int getMin(Scope scope) {
            // For search tags, min attribute should always be -1
            return -1;
        }
        @Override public final int getMax(Scope scope) {
            return SearchEngineSearchTag.this.getMax(scope);
        }
        @Override public final Set<TractionId> getEntriesToSkip(Scope scope) {
            // With duplicates="false", entries already shown elsewhere on the page are skipped;
            // null means skip nothing.
            if (!SearchEngineSearchTag.this.getDuplicates(scope)) {
                return Entries.getDuplicateEntriesSet(scope);
            } else {
                return null;
            }
        }
        @Override public final boolean isForUnifiedSearch(Scope scope) {
            return SearchEngineSearchTag.this.isForUnifiedSearch(scope);
        }
    };

    /**
     * Steps: pick the engine, optionally set up the query, then run it or load a cached result,
     * publish it, and turn a failed query into a failed load result.
     */
    @Override
    public final Resource.LoadAttemptResult tryToLoadResource(Scope scope) {
        SelectedSearchEngine selectedEngine = getSelectedSearchEngine(scope);
        SearchEngine<?, ?> engine = selectedEngine.getEngine();
        // An engine must be available; otherwise it is a setup error and nothing is put into the
        // scope.
        if (engine == null) { // If no engine ...
            // Show a configuration error.
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new ConfigurationException("No SearchEngine could be determined or was available for this query."));
        } else {

            // Save the current, selected search engine in
            // the scope.
            SearchEngineTag.setCurrentSelectedSearchEngine(scope, selectedEngine);

            // Retrieve the get variable name. If there is
            // one, we can roll over a cached query result
            // and use that.
            String getvariable = getGetVariableName(scope);

            // The final result of setting up the query.
            Resource.LoadAttemptResult querySetupResult = SUCCESSFUL_RESULT_NO_RESOURCE;

            // If not trying to use a cached query result ...
            if (getvariable == null) {

                // Try to set up the query.
                querySetupResult = tryToSetUpQuery(scope);
            }

            // If setting up the query was successful ...
            if (querySetupResult.wasSuccessful()) {

                // The current search result set.
                QueryResult<?, ?> result;

                // If not trying to use a cached query result ...
                if (getvariable == null) {

                    // Actually execute the search.
                    result = getQueryResult(scope, selectedEngine);

                } else {

                    // Attempt to load the cached result from the scope.
                    result = getCachedQueryResult(scope, selectedEngine, getvariable);
                    // Unlike a failed search, a missing cached result sets no current query result
                    // in the scope.
                    if (result == null) { // If none, show error ...

                        // Show an error.
                        return Resource.LoadErrorType.OPEN.createFailedAttemptResult(new ConfigurationException("No cached query result in the global variable " + getvariable + "."));

                    }

                }

                // Set the resulting query result to the current.
                scope.setCurrent(QueryResult.class, result);

                // Retrieve the set variable name. We'll be
                // setting the result searchresult into
                // this variable and will make it global.
                String setvariable = getSetVariableName(scope);
                if (setvariable != null) {

                    // Set the global variable to the result.
                    scope.setGlobalVariable(setvariable, result);

                }

                // If the query was successful ...
                if (result.wasSuccessful()) {
                    // Done.
                    return querySetupResult;
                } else { // If not successful ...

                    // Extract the exception ...
                    Exception e = result.getError();

                    // Set the current error message.
                    scope.setVariable(VAR_ERROR_MESSAGE, e.getMessage());

                    // Close querySetupResult's resource.
                    querySetupResult.getResource().close();

                    // Create a failed load attempt result to indicate to
                    // the system that this query failed.
                    return Resource.LoadErrorType.OPEN.createFailedAttemptResult(getFatalException(e));
                }

            } else {
                // Done.
                return querySetupResult;
            }

        }
    }

    /**
     * Hook for subclasses; by default setup always succeeds with no resource to close.
     */
    protected Resource.LoadAttemptResult tryToSetUpQuery(Scope scope) {
        return SUCCESSFUL_RESULT_NO_RESOURCE;
    }

    /**
     * Selects the {@link SearchEngine} to use to perform the search.
     * This implementation defaults to
     * {@link #getDefaultSelectedSearchEngine(Tag, Scope)}.
     */
    protected SelectedSearchEngine getSelectedSearchEngine(Scope scope) {
        return getDefaultSelectedSearchEngine(this, scope);
    }

    /**
     * Returns a set of query properties used to generate external search
     * query options.
     * This implementation defaults to attributes and URL parameters.
     *
     * @param scope The scope on which to derive properties from.
     *
     * @return The properties from the above mentioned locations.
     */
    protected GetProperty getOtherQueryProperties(Scope scope) {
        // Exposes every attribute and URL parameter as a query property, so the engine can read
        // options this tag has no getter for.
        return new AttributeOrURLParameterValue(this, scope);
    }

    protected boolean useCaseSensitiveQuery(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CASE_SENSITIVE, scope), false);
    }

    protected RequestedMode getRequestedMode(Scope scope) {
        // Unknown or missing mode values fall back to NORMAL.
        return ObjectsUtil.enumFromString(RequestedMode.class, getAttributeValue(ATTR_MODE, scope), RequestedMode.NORMAL);
    }

    protected String getGetVariableName(Scope scope) {
        return getAttributeValue(ATTR_GET_VARIABLE, scope, null);
    }

    protected String getSetVariableName(Scope scope) {
        return getAttributeValue(ATTR_SET_VARIABLE, scope, null);
    }

    protected String getTitle(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "title", null);
    }

    protected String getQueryString(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "query", null);
    }

    protected List<? extends SearchFilter> getFilters(Scope scope, SearchEngine<?, ?> engine) {
        return engine.getQueryHelper().getSearchFilters(scope.getContext(), getAttributeOrURLParameterValue(scope, this, "filter", null));
    }

    protected String getSortBy(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "sortby", null);
    }

    protected String getTypes(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "types", null);
    }

    protected String getProjFromAttr(Scope scope) {
        return getAttributeValue("proj", scope, null);
    }

    /**
     * Returns null when the request spans all projects with no single project, so "all" does not
     * restrict the query.
     */
    protected Project[] getJournalRequestProjects(Scope scope) {
        // Projects from journal request ...
        // NOTE: we only return the project if there was a 
        // 'proj' in the SI URL, not if we're leveraging the 
        // search block stuff (where the 'proj' param == 'all')
        CJournalRequest jreq = scope.getCurrentJournalRequest();
        Project[] projs = jreq.getProjects();
        // getLength treats a null array as length 0, so a request covering all projects without
        // exactly one project is never used.
        if (jreq.includesAllProjects() && ArrayUtils.getLength(projs) != 1) {
            projs = null;
        }
        return projs;
    }

    /**
     * Extract the "proj" attribute from this tag's node.
     *
     * This implementation uses {@link #getProjFromAttr(Scope)} if
     * it's not blank, else attempts to source the {@link Project}
     * from {@link #getJournalRequestProjects(Scope)}. It then
     * expands the projects for the query using {@link SearchQuery}.
     */
    protected String getProj(Scope scope) {
        String projectNames = getProjFromAttr(scope);
        Context context = scope.getContext();
        Project[] projs;
        // A non-blank proj attribute overrides the journal request's projects.
        if (StringUtils.isNotBlank(projectNames)) {
            projs = context.getSdkFactory().createProjects(context, projectNames);
        } else {
            projs = getJournalRequestProjects(scope);
        }
        return SearchQuery.expandProjectsForQuery(projs);
    }

    protected String getStatuses(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "statuses", null);
    }

    protected String getFacets(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "facets", null);
    }

    protected String getSearchType(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "searchtype", null);
    }

    protected String getSimilarTo(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "similarTo", null);
    }

    protected String getSimilarType(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "similarType", null);
    }

    protected boolean includeTemplates(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeOrURLParameterValue(scope, this, "templates", null), false);
    }

    protected SearchTagAttributes getAttributes(Scope scope) {
        return new SearchTagAttributes(this, scope);
    }

    protected String getVolume(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "brief", null);
    }

    protected boolean supportsChunking(Scope scope) {
        // An explicit supportschunking attribute overrides the default, which subclasses can
        // change.
        return NativeTypeConversion.stringToBoolean(getAttributeValue("supportschunking", scope), defaultSupportsChunking(scope));
    }

    protected boolean defaultSupportsChunking(Scope scope) {
        return true;
    }

    protected boolean getDuplicates(Scope scope) {
        // Duplicates are allowed by default; only "false" turns on skipping entries already shown.
        return NativeTypeConversion.stringToBoolean(getAttributeValue("duplicates", scope), true);
    }

    protected int getMax(Scope scope) {
        // -1 means the tag sets no max of its own.
        return NativeTypeConversion.stringToInt(getAttributeValue("max", scope), -1);
    }

    protected boolean getUseDateRange(Scope scope) {
        // Defaults to "f", false, so no focus range is used unless daterange is requested.
        return NativeTypeConversion.string2boolean(getAttributeOrURLParameterValue(scope, this, "daterange", "f"), false);
    }

    protected String getDateType(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "datetype", null);
    }

    protected String getStartDate(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "sd", null);
    }

    protected String getEndDate(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "ed", null);
    }

    protected String getLastDate(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "ld", null);
    }

    protected boolean isForUnifiedSearch(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue("unifiedSearch", scope), false);
    }

    private final QueryDateRangeUtil.Params getQueryDateRangeParams(final Scope scope) {
        return new QueryDateRangeUtil.Params() {
            @Override
            public final DateRange getSpecificRange() {
                // When enabled, the journal request's focus range replaces the start, end and last
                // date specs as the specific range.
                if (getUseDateRange(scope)) {
                    return scope.getCurrentJournalRequest().getFocusRange();
                } else {
                    return null;
                }
            }
            @Override
            public final String getType() {
                return getDateType(scope);
            }
            @Override
            public final String getStartDateSpec() {
                return getStartDate(scope);
            }
            @Override
            public final String getEndDateSpec() {
                return getEndDate(scope);
            }
            @Override
            public final String getLastDateSpec() {
                return getLastDate(scope);
            }
        };
    }

    private final QueryResult<?, ?> getCachedQueryResult(Scope scope, SelectedSearchEngine selectedEngine, String variableName) {
        QueryResult<?, ?> result = selectedEngine.getEngine().getCachedQueryResult(scope, variableName);
        if (result == null) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Runs the query and sets the results URL variables in the scope.
     *
     * @return The result of the query.
     */
    private final QueryResult<?, ?> getQueryResult(Scope scope, SelectedSearchEngine selectedEngine) {
        // The user's current JournalRequest.
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();

        // Modify the journal request based on local attributes.
        QueryBuilder.applyLocalAttributesToJournalRequest(defaultLocalJournalRequestModifications, jreq, scope);

        // The engine to query.
        SearchEngine<?, ?> engine = selectedEngine.getEngine();

        // Parameters provided to query for retrieving
        // other needed search parameter data.
        Parameters params = new Parameters(engine, scope);

        // Create the query we'll use to perform the search.
        SearchQuery<?, ?> query = engine.createQuery(scope.getContext(), params);

        // Copy of the current URL from the scope's URL generator.
        TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();

        // Set the proj parameter from the query.
        url.setProj(query.getProjUrlParameter());

        // Copy the modified URL back into the scope.
        scope.setCurrentUrlGenerator(url.getUrlGenerator());

        // Perform the query.
        QueryResult<?, ?> result = query.run(jreq);

        // The URL leading to the full search results listing.
        // NOTE: Using the getResultsURL method here will allow
        // this URL to be augmented with additional information
        String searchResultsUrl = getSearchResultsUrl(scope, selectedEngine, query);

        // Set the search results link.
        setResultsUrl(scope, searchResultsUrl);

        // Also save the results URL under "document_search_url".
        scope.setVariable("document_search_url", searchResultsUrl);

        // Done
        return result;
    }

    /**
     * Errors marked as not to be reported become MessageException; all other non-Traction errors
     * become ConfigurationException with the same general message.
     */
    private final TractionRuntimeException getFatalException(Exception e) {
        if (e instanceof TractionRuntimeException) {
            return (TractionRuntimeException)e;
        } else if (e instanceof HasResponseCode && !((HasResponseCode)e).shouldBeReported()) {
            return new MessageException(i18n.core("error_message_extsearch_query_failure_general"), e);
        } else {
            return new ConfigurationException(i18n.core("error_message_extsearch_query_failure_general"), e);
        }
    }

    private final String getSearchResultsUrl(Scope scope, SelectedSearchEngine selectedEngine, SearchQuery<?, ?> query) {
        // The current view URL.
        TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();

        // Remove sort from said URL.
        url.removeParameter("sort");

        // Figure out what volume they specified on this tag, if
        // any, and set that onto the URL for the results link.
        String volume = getVolume(scope);
        if (volume != null) {
            url.setBrief(volume);
        }

        // Figure out what title they specified on this tag, if any,
        // and set that onto the URL for the results link.
        String title = getTitle(scope);
        if (title != null) {
            url.setParameter("title", title);
        }

        // Whether the engine was explicitly chosen is passed on so the engine can reflect it in
        // the results link.
        return query.getResultsURL(url, selectedEngine.wasSpecificallyRequested());
    }

    /**
     * {@link GetProperty} implementation that looks first in tag
     * attributes, then in URL parameters, to provide properties
     * to this search tag. Highest priority is attributes.
     */
    private static final class AttributeOrURLParameterValue
    implements GetProperty {
        private final Tag tag;
        private final Scope scope;

        private AttributeOrURLParameterValue(Tag tag, Scope scope) {
            this.tag = tag;
            this.scope = scope;
        }

        @Override
        public final String[] getPropertyNames() {
            // Insertion order puts attribute names first; a name found both as attribute and URL
            // parameter appears once.
            Set<String> ret = new LinkedHashSet<String>();
            Arrays.stream(tag.getAttributes()).map(Attribute::getName).forEach(ret::add);
            ret.addAll(Arrays.asList(scope.getContext().getUrl().getPropertyNames()));
            return ret.toArray(new String[ret.size()]);
        }

        @Override
        public final String getProperty(String name) {
            // For a name in both places, the attribute value is returned.
            return getAttributeOrURLParameterValue(scope, tag, name, null);
        }
    }

}
