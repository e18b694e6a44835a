package com.bralatix.search.shared.tag;

import com.google.common.collect.Sets;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.http.HasResponseCode;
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
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag that performs a search and makes its result current.
 * 
 * The query is run within <code>tryToLoadResource</code> so that any errors
 * that occur can be displayed instead of the children.
 * 
 * Attributes:
 * <dl>
 * <dt>setvariable</dt>
 * <dd>Allows the QueryResult to be saved to a variable</dd>
 * <dt>getvariable</dt>
 * <dd>If this is set then no new query will be run and the named variable is
 * expected to hold the query result</dd>
 * <dt>daterange</dt>
 * <dd>Filter results by the focus range of the current journal request</dd>
 * </dl>
 * 
 */
public class SearchEngineSearchTag extends ConditionalWithResourcesTag {

    /** error message variable name */
    public static final String VAR_ERROR_MESSAGE = "searchengine.errormessage";

    /** the URL of the search results */
    private static final String VAR_SEARCH_RESULTS_URL = "searchengine.results.url";

    /** name of the attribute used to get a variable */
    public static final String ATTR_GET_VARIABLE = "getvariable";

    /** name of the attribute used for setting a variable */
    public static final String ATTR_SET_VARIABLE = "setvariable";

    /** {@link SearchQuery} options */
    public static final String PROP_NAME_ENGINE = "engine", ATTR_CASE_SENSITIVE = "caseSensitive", ATTR_MODE = "mode";

    /** @return the attribute value, else the URL parameter value, else the default */
    public static final String
    getAttributeOrURLParameterValue(Scope scope, Tag tag, String attrAndUrlParamName, String defaultVal) {
        // An explicit tag attribute wins over a URL parameter with the same name. The URL value is
        // split on spaces, and defaultVal is used only when neither is present.
        String val = tag.getAttributeValue(attrAndUrlParamName, scope, null);
        if (val == null) {
            val = SimpleProperties.loadSplitString(scope.getContext().getUrl(), attrAndUrlParamName, " ", defaultVal);
        }
        return val;
    }

    /** gets the current {@link com.bralatix.sdk.search.QueryResult} */
    public static final <Q extends QueryResult<?, ?>> Q getCurrentResult(Scope scope, Class<? extends Q> type) {
        // Returns null when the current QueryResult is absent or is not of the requested type.
        return ObjectsUtil.castIfAssignmentCompatible(scope.getCurrent(QueryResult.class), type);
    }

    /** Gets the default selected search engine for the given tag. */
    public static final SearchEngineTag.SelectedSearchEngine getDefaultSelectedSearchEngine(Tag tag, Scope scope) {
        return SearchEngineTag.getSelectedSearchEngine(tag, scope, PROP_NAME_ENGINE, PROP_NAME_ENGINE, true, true);
    }

    /** Sets the results URL. */
    private static final void setResultsUrl(Scope scope, String url) {
        scope.setVariable(VAR_SEARCH_RESULTS_URL, url);
    }

    /** Gets the query string parameters */
    private final class Parameters implements SearchQuery.Parameters {

        /** the search engine */
        private final SearchEngine engine;

        /** the scope */
        private final Scope scope;

        /** constructor invoked from within {@link #getQueryResult(Scope, SearchEngineTag.SelectedSearchEngine)} */
        private Parameters(SearchEngine engine, Scope scope) {
            this.engine = engine;
            this.scope = scope;
        }

        /** @return {@link #getRequestedMode(Scope)} */
        @Override
        public final SearchQuery.RequestedMode getRequestedMode() {
            return SearchEngineSearchTag.this.getRequestedMode(scope);
        }

        /** @return {@link #getQueryString(Scope)} */
        @Override
        public final String getQuery() {
            return SearchEngineSearchTag.this.getQueryString(scope);
        }

        /** @return {@link #getSearchType(Scope)} */
        @Override
        public final String getQueryType() {
            return SearchEngineSearchTag.this.getSearchType(scope);
        }

        /** @return {@link #getFilters(Scope, SearchEngine)} */
        @Override
        public final List<? extends SearchFilter> getFilters() {
            return SearchEngineSearchTag.this.getFilters(scope, engine);
        }

        /** @return {@link #getSortBy(Scope)} */
        @Override
        public final String getSortBy() {
            return SearchEngineSearchTag.this.getSortBy(scope);
        }

        /** @return {@link #getTypes(Scope)} */
        @Override
        public final String getTypes() {
            return SearchEngineSearchTag.this.getTypes(scope);
        }

        /** @return {@link #getStatuses(Scope)} */
        @Override
        public final String getStatuses() {
            return SearchEngineSearchTag.this.getStatuses(scope);
        }

        /** @return {@link #getFacets(Scope)} */
        @Override
        public final String getFacets() {
            return SearchEngineSearchTag.this.getFacets(scope);
        }

        /** @return {@link #getProj(Scope)} */
        @Override
        public final String getProj() {
            return SearchEngineSearchTag.this.getProj(scope);
        }

        /** @return {@link #getSimilarTo(Scope)} */
        @Override
        public final String getSimilarTo() {
            return SearchEngineSearchTag.this.getSimilarTo(scope);
        }

        /** @return {@link #getSimilarType(Scope)} */
        @Override
        public final String getSimilarType() {
            return SearchEngineSearchTag.this.getSimilarType(scope);
        }

        /** @return {@link com.bralatix.search.shared.tag.QueryDateRangeUtil}*/
        @Override
        public final QueryDateRangeUtil.QueryDateRange getDateRange() {
            return QueryDateRangeUtil.getQueryDateRange(getQueryDateRangeParams(scope));
        }

        /** @return {@link #includeTemplates(Scope)} */
        @Override
        public final boolean includeTemplates() {
            return SearchEngineSearchTag.this.includeTemplates(scope);
        }

        /** @return {@link SearchTagAttributes} */
        @Override
        public final SearchTagAttributes getAttributes() {
            return new SearchTagAttributes(SearchEngineSearchTag.this, scope);
        }

        /**
         * @return {@link #getOtherQueryProperties(Scope)}
         * @see SearchQuery.Parameters#getOtherProperties()
         */
        @Override
        public final GetProperty getOtherProperties() {
            return SearchEngineSearchTag.this.getOtherQueryProperties(scope);
        }

        /** @return {@link #useCaseSensitiveQuery(Scope)} */
        @Override
        public final boolean useCaseSensitiveQuery() {
            return SearchEngineSearchTag.this.useCaseSensitiveQuery(scope);
        }
    }

    /** Gets some properties from the attributes and URL parameters. */
    private static final class AttributeOrURLParameterValue implements GetProperty {

        /** the tag */
        private final Tag tag;

        /** the scope */
        private final Scope scope;

        /** constructor */
        private AttributeOrURLParameterValue(Tag tag, Scope scope) {
            this.tag = tag;
            this.scope = scope;
        }

        /** @see com.bralatix.sdk.props.GetProperty#getPropertyNames() */
        @Override
        public final Set<String> getPropertyNames() {
            // A LinkedHashSet keeps attribute names in declaration order. The union is a view, and
            // attribute names that are also URL parameters appear once.
            Set<String> attrNames = tag.getAttributes().stream().map(Attribute::getName).collect(Collectors.toCollection(LinkedHashSet::new));
            return Sets.union(attrNames, scope.getContext().getUrl().getPropertyNames());
        }

        /** @see com.bralatix.sdk.props.GetProperty#getProperty(java.lang.String) */
        @Override
        public final String getProperty(String name) {
            return getAttributeOrURLParameterValue(scope, tag, name, null);
        }
    }

    /**
     * Default journal request filtering.
     * 
     * @see QueryBuilder#applyLocalAttributesToJournalRequest(LocalJournalRequestModifications, JournalRequest, Scope)
     */
    protected final LocalJournalRequestModifications defaultLocalJournalRequestModifications = new LocalJournalRequestModifications() {

        /** @see com.bralatix.sdk.query.LocalJournalRequestModifications#getChunkSupportMode(Scope) */
        @Override
        public final EnableFeatureMode getChunkSupportMode(Scope scope) {
            return SearchEngineSearchTag.this.getChunkSupportMode(scope);
        }

        /** @return -1 */
        @Override
        public final int getMin(Scope scope) {
            // -1 means there is no minimum for this search.
            return -1;
        }

        /** @see com.bralatix.sdk.query.LocalJournalRequestModifications#getMax(Scope) */
        @Override
        public final int getMax(Scope scope) {
            return SearchEngineSearchTag.this.getMax(scope);
        }

        /** @return the duplicate entries to skip if duplicates are not allowed, otherwise null */
        @Override
        public final Set<TractionId> getEntriesToSkip(Scope scope) {
            // Duplicates are allowed by default. Only when the attribute is false are entries
            // already shown elsewhere excluded.
            if (!getDuplicates(scope)){
                return Entries.getDuplicateEntriesSet(scope);
            }
            return null;
        }

        /** @see com.bralatix.sdk.query.LocalJournalRequestModifications#isForUnifiedSearch(Scope) */
        @Override
        public final boolean isForUnifiedSearch(Scope scope) {
            return SearchEngineSearchTag.this.isForUnifiedSearch(scope);
        }
    };

    /**
     * @param config
     *        the tag configuration
     */
    public SearchEngineSearchTag(Configuration config) {
        super(config);
    }

    /**
     * Loads/caches the external search query results taking into account setVariable and getVariable attributes.
     */
    @Override
    public final Resource.LoadAttemptResult tryToLoadResource(Scope scope) {

        // The selected engine is resolved first, because without one neither a cached nor a new
        // query can be used.
        SearchEngineTag.SelectedSearchEngine selectedEngine = getSelectedSearchEngine(scope);
        SearchEngine engine = selectedEngine.getEngine();
        if (engine == null) {
            // no search engine so we cannot even create a query
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new ConfigurationException("No SearchEngine could be determined or was available for this query."));
        }

        {
            // make this into the current SelectedSearchEngine
            SearchEngineTag.setCurrentSelectedSearchEngine(scope, selectedEngine);

            String getvariable = getGetVariableName(scope);
            // With getvariable set, setup is skipped and the result is read from the cache, so
            // there is no resource to close later.
            Resource.LoadAttemptResult querySetupResult = SUCCESSFUL_RESULT_NO_RESOURCE;
            if (getvariable == null) {
                querySetupResult = tryToSetUpQuery(scope);
            }
            if (!querySetupResult.wasSuccessful()) {
                return querySetupResult;
            }
            QueryResult<?, ?> result;
            if (getvariable == null) {
                result = getQueryResult(scope, selectedEngine);
            } else {
                result = getCachedQueryResult(scope, selectedEngine, getvariable);
                if (result == null) {
                    return Resource.LoadErrorType.OPEN.createFailedAttemptResult(new ConfigurationException("No cached query result in the global variable " + getvariable + "."));
                }
            }
            // Even a failed result is made current and stored in setvariable, so templates can
            // inspect its error.
            scope.setCurrent(QueryResult.class, result);
            String setvariable = getSetVariableName(scope);
            if (setvariable != null) {
                scope.setGlobalVariable(setvariable, result);
            }

            if (result.wasSuccessful()) {
                // all going well
                return querySetupResult;
            }

            Exception e = result.getError();
            // The resource from setup is closed only on query failure. On success it is returned
            // to the caller, which owns it.
            scope.setVariable(VAR_ERROR_MESSAGE, e.getMessage());
            querySetupResult.getResource().close();
            // The error message is exposed to templates first; the exception returned is the
            // wrapped form used for the failure path.
            return Resource.LoadErrorType.OPEN.createFailedAttemptResult(getFatalException(e));
        }
    }

    /**
     * Hook for subclasses to set up the query; called when no getvariable attribute is given.
     */
    protected Resource.LoadAttemptResult tryToSetUpQuery(Scope scope) {
        return SUCCESSFUL_RESULT_NO_RESOURCE;
    }

    /** @return the default selected search engine; subclasses may select another one */
    protected SearchEngineTag.SelectedSearchEngine getSelectedSearchEngine(Scope scope) {
        return getDefaultSelectedSearchEngine(this, scope);
    }

    /** @return {@link AttributeOrURLParameterValue}-referenced attributes and parameters */
    protected GetProperty getOtherQueryProperties(Scope scope) {
        return new AttributeOrURLParameterValue(this, scope);
    }

    /** @return the case sensitive attribute {@value #ATTR_CASE_SENSITIVE} */
    protected boolean useCaseSensitiveQuery(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CASE_SENSITIVE, scope), false);
    }

    /** @return the requested mode enum attribute */
    protected SearchQuery.RequestedMode getRequestedMode(Scope scope) {
        return ObjectsUtil.enumFromString(SearchQuery.RequestedMode.class, getAttributeValue(ATTR_MODE, scope), SearchQuery.RequestedMode.NORMAL);
    }

    /** @return the getvariable attribute or null */
    protected String getGetVariableName(Scope scope) {
        return getAttributeValue(ATTR_GET_VARIABLE, scope, null);
    }

    /** @return the setvariable attribute */
    protected String getSetVariableName(Scope scope) {
        return getAttributeValue(ATTR_SET_VARIABLE, scope, null);
    }

    /** @return the title */
    protected String getTitle(Scope scope){
        return getAttributeOrURLParameterValue(scope, this, "title", null);
    }

    /** @return the query */
    protected String getQueryString(Scope scope){
        return getAttributeOrURLParameterValue(scope, this, "query", null);
    }

    /** @return the search filters if any */
    protected List<? extends SearchFilter> getFilters(Scope scope, SearchEngine engine) {
        return engine.getQueryHelper().getSearchFilters(scope.getContext(), getAttributeOrURLParameterValue(scope, this, "filter", null));
    }

    /** @return the sortby parameter */
    protected String getSortBy(Scope scope){
        return getAttributeOrURLParameterValue(scope, this, "sortby", null);
    }

    /** @return the types parameter */
    protected String getTypes(Scope scope){
        return getAttributeOrURLParameterValue(scope, this, "types", null);
    }

    /**
     * @param scope
     *            the scope
     * @return the proj attribute
     */
    protected String getProjFromAttr(Scope scope) {
        return getAttributeValue("proj", scope, null);
    }

    /**
     * @return the projects of the current journal request, null means all projects
     */
    protected Set<? extends Project> getJournalRequestProjects(Scope scope) {
        CJournalRequest jrequest = scope.getCurrentJournalRequest();
        Set<? extends Project> projs = jrequest.getProjects();
        // all projects are represented by null
        if (jrequest.includesAllProjects()) {
            projs = null;
        }
        return projs;
    }

    /**
     * @param scope
     *            the scope
     * @return the projects to search on as expanded for the query, null if the search is for all projects
     */
    protected String getProj(Scope scope) {
        String projectNames = getProjFromAttr(scope);
        Context context = scope.getContext();
        // "*" explicitly requests all projects and skips the journal request projects entirely.
        if ("*".equals(projectNames)) {
            return null;
        }
        final Set<? extends Project> projs;
        // A blank proj attribute falls back to the current journal request's projects.
        if (StringUtils.isNotBlank(projectNames)) {
            projs = context.getSdkFactory().createProjectsForJournalRequest(projectNames);
        } else {
            projs = getJournalRequestProjects(scope);
        }
        return SearchQuery.expandProjectsForQuery(projs);
    }

    /** @return the the statuses parameter */
    protected String getStatuses(Scope scope){
        return getAttributeOrURLParameterValue(scope, this, "statuses", null);
    }

    /** @return the the facets parameter */
    protected String getFacets(Scope scope){
        return getAttributeOrURLParameterValue(scope, this, "facets", null);
    }

    /** @return the type of search */
    protected String getSearchType(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "searchtype", null);
    }

    /** @return the document to get similar results to */
    protected String getSimilarTo(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "similarTo", null);
    }

    /** @return the similarType parameter */
    protected String getSimilarType(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "similarType", null);
    }

    /** @return whether to include templates in the search results */
    protected boolean includeTemplates(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeOrURLParameterValue(scope, this, "templates", null), false);
    }

    /** @return {@link SearchTagAttributes} */
    protected SearchTagAttributes getAttributes(Scope scope) {
        return new SearchTagAttributes(this, scope);
    }

    /** @return the volume (brief) or null if not specified */
    protected String getVolume(Scope scope) {
        return getAttributeOrURLParameterValue(scope, this, "brief", null);
    }

    /**
     * @param scope
     *            the scope
     * @return the chunk support mode, defaulting to {@link #getDefaultChunkSupportChunking(Scope)}
     */
    protected EnableFeatureMode getChunkSupportMode(Scope scope) {
        return Entries.getChunkSupportMode(this, scope, getDefaultChunkSupportChunking(scope));
    }

    /** @return the default chunk support mode, {@link EnableFeatureMode#YES}; subclasses may override */
    protected EnableFeatureMode getDefaultChunkSupportChunking(Scope scope) {
        return EnableFeatureMode.YES;
    }

    /** @return the duplicates attribute, true by default */
    protected boolean getDuplicates(Scope scope){
        return NativeTypeConversion.stringToBoolean(getAttributeValue("duplicates", scope), true);
    }

	/** @return the max attribute, -1 if not set */
	protected int getMax(Scope scope) {
		return NativeTypeConversion.stringToInt(getAttributeValue("max", scope), -1);
	}

	/**
	 * @param scope
	 *            the scope
	 * @return true if daterange is "t[rue]"
	 */
	protected boolean getUseDateRange(Scope scope) {
		// Defaults to "f", so the focus range is applied only when it is requested explicitly.
		return NativeTypeConversion.string2boolean(getAttributeOrURLParameterValue(scope, this, "daterange", "f"), false);
	}

	/**
	 * @param scope
	 *            the scope
	 * @return the datetype to be used
	 */
	protected String getDateType(Scope scope) {
		return getAttributeOrURLParameterValue(scope, this, "datetype", null);
	}

	/**
	 * @param scope
	 *            the scope
	 * @return the start date
	 */
	protected String getStartDate(Scope scope) {
		return getAttributeOrURLParameterValue(scope, this, "sd", null);
	}

	/**
	 * @param scope
	 *            the scope
	 * @return the end date
	 */
	protected String getEndDate(Scope scope) {
		return getAttributeOrURLParameterValue(scope, this, "ed", null);
	}

	/**
	 * @param scope
	 *            the scope
	 * @return the last date
	 */
	protected String getLastDate(Scope scope) {
		return getAttributeOrURLParameterValue(scope, this, "ld", null);
	}

    /** @return whether this search is for the unified search page or not */
    protected boolean isForUnifiedSearch(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue("unifiedSearch", scope), false);
    }

    /**
     * @return a query date range parameters implementation using
     *         {@link #getUseDateRange(Scope)}, {@link #getDateType(Scope)},
     *         {@link #getStartDate(Scope)}, {@link #getEndDate(Scope)} and
     *         {@link #getLastDate(Scope)}
     */
    private final QueryDateRangeUtil.Params getQueryDateRangeParams(Scope scope) {
        return new QueryDateRangeUtil.Params() {
            @Override
            public final DateRange getSpecificRange() {
                // The journal request focus range is used only when daterange is true; otherwise
                // the range comes from the type and date specs.
                return getUseDateRange(scope) ? scope.getCurrentJournalRequest().getFocusRange() : null;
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

    /**
     * @param scope
     *            the scope
     * @param selectedEngine
     *            the search engine
     * @param variableName
     *            the cache entry name
     * @return retrieves a cached query result from a global variable
     */
    private final QueryResult<?, ?> getCachedQueryResult(Scope scope, SearchEngineTag.SelectedSearchEngine selectedEngine, String variableName) {
        QueryResult<?, ?> result = selectedEngine.getEngine().getCachedQueryResult(scope, variableName);
        if (result == null) {
            return null;
        }
        return result;
    }

    /**
     * @param scope
     *            the scope
     * @param selectedEngine
     *            the search engine
     * @return runs the query and sets the search results URL variables
     */
    private final QueryResult<?, ?> getQueryResult(Scope scope, SearchEngineTag.SelectedSearchEngine selectedEngine) {
        // The journal request is copied so that local attributes such as max and skipped
        // duplicates affect only this query.
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        QueryBuilder.applyLocalAttributesToJournalRequest(defaultLocalJournalRequestModifications, jreq, scope);

        SearchEngine engine = selectedEngine.getEngine();
        SearchQuery.Parameters params = new Parameters(engine, scope);
        SearchQuery<?, ?> query = engine.createQuery(scope.getContext(), params);
        // The proj URL parameter is replaced on a copy of the URL, and the new generator is
        // installed before the query runs, so URLs built afterwards reflect the queried projects.
        TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
        url.setProj(query.getProjUrlParameter());
        scope.setCurrentUrlGenerator(url.getUrlGenerator());
        QueryResult<?, ?> result = query.run(jreq);

        // The results URL is built after the generator was updated, so it carries the query's
        // project parameter.
        String searchResultsUrl = getSearchResultsUrl(scope, selectedEngine, query);
        setResultsUrl(scope, searchResultsUrl);
        scope.setVariable("document_search_url", searchResultsUrl);

        return result;
    }

    /**
     * @param e
     *            the error
     * @return a fatal exception that includes the root cause
     */
    private final TractionRuntimeException getFatalException(Exception e) {
        if (e instanceof TractionRuntimeException) {
            return (TractionRuntimeException)e;
        }
        // Errors that report a response code but are marked as not to be reported are wrapped as a
        // message exception; any other non-Traction error becomes a configuration exception.
        if (e instanceof HasResponseCode && !((HasResponseCode)e).shouldBeReported()) {
            return new MessageException(i18n.core("error_message_extsearch_query_failure_general"), e);
        }
        return new ConfigurationException(i18n.core("error_message_extsearch_query_failure_general"), e);
    }

    /**
     * @param scope
     *            the scope
     * @param selectedEngine
     *            the search engine
     * @param query
     *            the query
     * @return URL for viewing the search results that are found from a query
     */
    private final String getSearchResultsUrl(Scope scope, SearchEngineTag.SelectedSearchEngine selectedEngine, SearchQuery<?, ?> query) {
        TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
        // The sort parameter is dropped so the results page uses the query's own ordering instead
        // of the current page's sort.
        url.removeParameter("sort");
        String volume = getVolume(scope);
        if (volume != null) {
            url.setBrief(volume);
        }
        String title = getTitle(scope);
        if (title != null) {
            url.setParameter("title", title);
        }
        return query.getResultsURL(url, selectedEngine.wasSpecificallyRequested());
    }
}
