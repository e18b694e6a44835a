package com.bralatix.search.shared.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;

/**
 * <p>Abstract SDL Tag for tags implementing the isTrue method to find search results.</p>
 * 
 * <p>Subclasses must implement the abstract methods to return required query information.</p>
 *
 */
public abstract class AbstractSearchTag extends BooleanScopeTag {
  protected AbstractSearchTag(Configuration config) {
    super(config);
  }


  /** This variable will be set containing an error message if there is a problem. */
  public static final String VAR_ERROR_MESSAGE = "searchengine.errormessage";

  /** This variable will be set containing the QueryResult from the query. */
  public static final String VAR_CURRENT_RESULT = "current.QueryResult";
  /** This variable will be set containing a result list */
  public static final String VAR_CURRENT_RESULTS = "current.SearchResultIterator";
  /** This variable will be set containing the SearchQuery. */
  public static final String VAR_CURRENT_QUERY = "current.SearchQuery";
  
  /** Attribute <and URL param> for title */
  private static final String ATTR_TITLE = "title";

  /** Attribute <and URL param> for the query */
  private static final String ATTR_QUERY = "query";
  
  /** Attribute <and URL param> for a filter expression */
  private static final String ATTR_FILTER = "filter";
  
  /** Attribute <and URL param> for types */
  private static final String ATTR_TYPES = "types";
  
  /** Attribute for proj */
  private static final String ATTR_PROJ = "proj";
  
  /** Variable for document_search_url */
  private static final String ATTR_DOCUMENT_SEARCH_URL = "document_search_url";

  /** Attribute <and URL param> for statuses */
  private static final String ATTR_STATUSES = "statuses";
  
  /** Attribute <and URL param> for facets */
  private static final String ATTR_FACETS = "facets";

  /** Attribute <and URL param> for similarTo */
  private static final String ATTR_SIMILAR_TO = "similarTo";
  
  /** Attribute <and URL param> for similarType */
  private static final String ATTR_SIMILAR_TYPE = "similarType";
  
  /** Attribute <and URL param> for volume */
  private static final String ATTR_BRIEF = "brief";

  /** Variable for searchengine.results.url */
  private static final String VAR_SEARCH_RESULTS_URL = "searchengine.results.url";

  /** Attribute for supportschunking */
  private static final String ATTR_SUPPORTS_CHUNKING = "supportschunking";
  
  /** Attribute for duplicates */
  private static final String ATTR_DUPLICATES = "duplicates";
  
  /** Attribute for max */
  private static final String ATTR_MAX = "max";
  
  /** Attribute <and URL param> for daterange */
  private static final String ATTR_USE_DATE_RANGE = "daterange";
  
  /** Attribute <and URL param> for datetype */
  private static final String ATTR_DATE_TYPE = "datetype";
  
  /** Attribute <and URL param> for sd */
  private static final String ATTR_START_DATE = "sd";
  
  /** Attribute <and URL param> for ed */
  private static final String ATTR_END_DATE = "ed";
  
  /** Attribute <and URL param> for ld */
  private static final String ATTR_LAST_DATE = "ld";
  
  /**
   * <p>
   * The name of the tag attribute which denotes the name of a global variable in which to find a
   * cached QueryResult object.
   * </p>
   * <p>
   * If this attribute is specified, the cached result is used as the current result and no query
   * is run; all other attributes are ignored.
   */
  public static final String ATTR_GET_VARIABLE = "getvariable";
   
  /**
   * <p>
   * The name of the attribute (tag attribute, not URL parameter) which denotes the name of a
   * global variable in which to cache the QueryResult object which results from this query.
   * </p>
   */
  public static final String ATTR_SET_VARIABLE = "setvariable";

  /** 
   * Gets the specified value, preferring the tag's attribute, and falling back to a URL parameter.
   * 
   * @param scope the current scope
   * @param tag tag whose attribute's value to get
   * @param attrAndUrlParamName the name of the attribute/URL parameter
   * @param defaultVal default value to use if neither present
   * @return the attribute/URL parameter, or defaultVal
   */
  public static final String getAttributeOrURLParameterValue(Scope scope, Tag tag,
      String attrAndUrlParamName, String defaultVal) {
    // A tag attribute, even an empty one, wins over the URL parameter. Only an absent attribute
    // falls back to the URL.
    String val = tag.getAttributeValue(attrAndUrlParamName, scope, null);
    if (val == null)
      val = SimpleProperties.loadSplitString(scope.getContext().getUrl(), attrAndUrlParamName,
          " ", defaultVal);
    return val;
  }

  /** Sets the specified result in the specified scope. */
  public static final void setCurrentResult(Scope scope, QueryResult<?, ?> result) {
    scope.setVariable(VAR_CURRENT_RESULT, result);
  }

  public static final QueryResult<?, ?> getCurrentResult (Scope scope) {
    return getCurrentResult(scope, QueryResult.class);
  }

  /** Returns the QueryResult of the specified scope **/
  @SuppressWarnings("unchecked")
  public static final <Q extends QueryResult<?, ?>> Q getCurrentResult
      (Scope scope, Class<? extends Q> type) {
    return (Q) scope.getVariable(VAR_CURRENT_RESULT, type);
  }

  /** Sets the search results url in the scope */
  private final void setResultsUrl(Scope scope, String url) {
    scope.setVariable(VAR_SEARCH_RESULTS_URL, url);
  }

  /**
   * Iterates through the given array of projects and returns a comma separated list of
   * project names. If the array is {@code null} or has zero length, then {@code null} is
   * returned.
   * <p>
   * The project names are the raw project names (i.e.
   * {@code com.bralatix.sdk.Project#getName()}). If there is only one project, then a single
   * name is returned.
   *
   * @param projs the projects to expand
   * @return the comma separated list of project names, or null if no projects passed
   */
  public static final String expandProjectsForQuery(Project[] projs) {
    // Example: projects "a", "b" and "c" give "a,b,c". Null or empty input gives null, never "".
    StringBuilder projsStr = null;
    if (projs != null && projs.length > 0) {
      int i = 0;
      projsStr = new StringBuilder(projs[i].getName());
      ++i;
      for ( ; i < projs.length; ++i) {
        projsStr.append(',');
        projsStr.append(projs[i].getName());
      }
    }
    return (projsStr == null) ? null : projsStr.toString();
  }

  /**
   * <p>isTrue.</p>
   * 
   * @param scope is a Scope object.
   * @return true or false
   */
  @Override
  public final boolean isTrue(Scope scope) {
    // A failed result is logged and its message is put in the error variable, so the tag is false
    // rather than throwing.
    QueryResult<?, ?> result = getQueryResult(scope);
    if (result.wasSuccessful()) {
      return true;
    }
    // there was a problem
    Exception e = result.getError();
    Debug.logWarning(Debug.extsearch, e, 
                    "There was an unexpected error executing this search");
    scope.setVariable(VAR_ERROR_MESSAGE, e.getMessage());
    return false;
  }
  
  /**
   * Creates the `SearchQuery` instance for the current attribute values.
   * 
   * @param scope The current scope.
   * @param queryText The text of the query.
   */
  protected abstract SearchQuery<?, ?> createQuery (Scope scope, String queryText);
  
  /**
   * @param scope is a Scope object.
   * @return Engine from SDL that should be used for the search.
   */
  protected abstract SearchEngine<?, ?> getEngine(Scope scope);
  
  /**
   * Builds and runs the query, or reuses a cached result when "getvariable" is set. Either way the
   * result becomes the current result.
   */
  private final QueryResult<?, ?> getQueryResult(Scope scope) {
    // get the current SearchEngine
    SearchEngine<?, ?> engine = getEngine(scope);
    // A missing engine is a hard failure here, unlike document tags, which just return false.
    if (engine == null) {
      throw new NullPointerException("No SearchEngine was "
          + "available for this query.");
    }
    
    String getvariable = getGetVariableName(scope);
    if (getvariable != null) {
      // A cached result skips every other attribute. If the named variable holds nothing, the tag
      // throws.
      QueryResult<?, ?> result = engine.getCachedQueryResult(scope, getvariable);
      if (result == null) {
        throw new NullPointerException("No cached query result "
                + "in the global variable " + getvariable + ".");
      }
      // we found it, get out!
      setCurrentResult(scope, result);
      return result;
    }

    // get the query string      
    String queryText = getQueryString(scope);
    // get the current journal request
    JournalRequest jreq = scope.getCurrentJournalRequest().copy();
    // The request is copied so that chunking, max and duplicate limits from this tag do not change
    // the shared current request.
    Entries.applyLocalAttributesToJournalRequest
        (jreq, scope, "extsearch", defaultLocalParameters);

    // get the filter string
    String filter = getFilter(scope);
    // get the sort by
    String sortby = getSortBy(scope);
    // get the types string
    String types = getTypes(scope);
    // get the statuses string
    String statuses = getStatuses(scope);
    // get the facets string
    String facets = getFacets(scope);
    // get the projects string
    String projs = getProj(scope);
    // get the engine type
    String searchType = getSearchType(scope);
    // get the similar to contents
    String similarTo = getSimilarTo(scope);
    // get the similar type
    String similarType = getSimilarType(scope);
    
    // subclass creates the actual implementation
    SearchQuery<?, ?> query = createQuery(scope, queryText);

    query.setAttributes (new SearchTagAttributes(this, scope));
    query.setFilter(filter);
    query.setSortBy(sortby);
    query.setTypes(types);
    query.setStatuses(statuses);
    query.setFacets(facets);
    query.setProjects(projs);
    // When projects are known, the current URL generator is replaced for the rest of the scope so
    // later links carry the same projects.
    if (projs != null) {
      TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
      url.setProj(projs);
      scope.setCurrentUrlGenerator(url.getUrlGenerator());
    }
    query.setSearchType(searchType);
    query.setSimilarTo(similarTo);
    query.setSimilarType(similarType);

    // The date range must change the query before run(), and it is used again afterwards to put
    // matching parameters on the results URL.
    QueryDateRangeUtil.QueryDateRange dateRange =
        QueryDateRangeUtil.getQueryDateRange(getQueryDateRangeParams(scope));
    dateRange.modifyQuery(query);

    QueryResult<?, ?> result = query.run(jreq);

    String setvariable = getSetVariableName(scope);
    if (setvariable != null) {
      // Stored as a global so a later tag can reuse it through "getvariable".
      scope.setGlobalVariable(setvariable, result);
    }
    
    String searchResultsUrl =
      getSearchResultsUrl(scope, dateRange, query);
    setResultsUrl(scope, searchResultsUrl);
    scope.setVariable(ATTR_DOCUMENT_SEARCH_URL, searchResultsUrl);
    setCurrentResult(scope, result);
    return result;
  }

  /**
   * Returns the specified global variable name to retrieve the QueryResult from. If null, then
   * returns null.
   *<p>
   * This method should be overridden if a subclass extends this class and needs to look elsewhere
   * or in some other fashion for the global variable name containing the query result
   *
   * @param scope the current scope
   * @return the name of the global variable from which to retrieve the query result, or null if
   *     none specified in this tag's attribute
   */
  protected String getGetVariableName (Scope scope) {
    return getAttributeValue(ATTR_GET_VARIABLE, scope, null);
  }
  
  /**
   * Returns the specified global variable name to set the QueryResult in. If null, then returns
   * null.
   *<p>
   * The method should be overridden if a subclass extends this class and needs to look elsewhere
   * or in some other fashion for the global variable name into which to place the query result
   * from the search.
   *
   * @param scope the current scope
   * @return the name of the global variable into which to place the QueryResult from the search
   *     which is executed by this tag, or null if none specified in this tag's attribute
   */
  protected String getSetVariableName (Scope scope) {
    return getAttributeValue(ATTR_SET_VARIABLE, scope, null);
  }

  /**
   * Builds the results link from the current URL without its sort parameter, adding volume, title
   * and date-range parameters.
   */
  private final String getSearchResultsUrl(Scope scope,
      QueryDateRangeUtil.QueryDateRange drange, SearchQuery<?, ?> fq) {
    
    // get a TractionUrl we can modify
    TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
    // remove the sort
    url.removeParameter("sort");
    // volume
    String volume = getVolume(scope);
    if (volume != null) {
      url.setBrief(volume);
    }
    // get the title
    String title = getTitle(scope);
    if (title != null) {
      url.setParameter(ATTR_TITLE, title);
    }
    
    drange.setUrlParameters(url);

    // get the results url
    return fq.getResultsURL(url);
  }

  /** Gets the title for the results. */
  protected String getTitle(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_TITLE, null);
  }
  
  /** Gets the query string. */
  protected String getQueryString(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_QUERY, null);
  }

  /** Gets the filter string. */
  protected String getFilter(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_FILTER, null);
  }
  
  /** Gets the sort information */
  protected abstract String getSortBy(Scope scope);

  /** Gets the types string. */
  protected String getTypes(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_TYPES, null);
  }
  
  /** Gets the "proj" attribute, or null if none */
  protected String getProjFromAttr(Scope scope) {
    return getAttributeValue(ATTR_PROJ, scope, null);
  }
  
  /**
   * Returns the projects of the current journal request to restrict the search to.
   *
   * @param scope the current scope
   * @return the projects of the current journal request, or {@code null} if the journal request
   *     includes all projects and does not have exactly one project
   */
  protected Project[] getJournalRequestProjects (Scope scope) {
    CJournalRequest jreq = scope.getCurrentJournalRequest();
    Project[] projs = jreq.getProjects();
    // All projects with one project is kept as that single project. Otherwise "all projects"
    // becomes null, meaning no restriction.
    if (jreq.includesAllProjects() && projs != null && projs.length != 1) {
      projs = null;
    }
    return projs;
  }

  /** 
   * Gets the proj string. Uses the {@code getProjFromAttr} method to
   * find the attribute, and if this is null or blank, then uses
   * {@code getJournalRequestProjects} to determine the projects.
   * <p>
   * After the projects are determined, {@link #expandProjectsForQuery(Project[])} is
   * used with the projects. The expanded list is returned as the "proj" parameter.
   *
   */
  protected String getProj(Scope scope) {
    Project[] projs = null;
    String projectsString = getProjFromAttr(scope);
    Context context = scope.getContext();
    // A blank "proj" attribute counts as absent and falls back to the journal request projects.
    if (projectsString == null || "".equals(projectsString.trim())) {
      projs = getJournalRequestProjects(scope);
    }
    else {
      projs = context.getSdkFactory().createProjects(context, projectsString);
    }
    return expandProjectsForQuery(projs);
  }

  /** Gets the statuses string. */
  protected String getStatuses(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_STATUSES, null);
  }

  /** Gets the facets string. */
  protected String getFacets(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_FACETS, null);
  }
  
  /** Gets the type of search to perform. */
  protected abstract String getSearchType(Scope scope);
  
  /** Gets the similarTo string. */
  protected String getSimilarTo(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_SIMILAR_TO, null);
  }
  
  /** Gets the similarType string. */
  protected String getSimilarType(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_SIMILAR_TYPE, null);
  }
  
  /** Gets the volume (brief parameter) for the results. */
  protected String getVolume(Scope scope) {
    return getAttributeOrURLParameterValue
        (scope, this, ATTR_BRIEF, null);
  }

  /**
   * Determine whether or not this search query supports chunking. If the "local"
   * "supportschunking" attribute is setup for this tag, then that value is used. Otherwise, the
   * {@link #defaultSupportsChunking(Scope)} method is executed to determine the value.
   *
   * @param scope the current scope
   * @return true if the SearchQuery supports chunking in the current configuration
   */
  protected boolean supportsChunking (Scope scope) {
    // A missing attribute falls back to defaultSupportsChunking.
    return NativeTypeConversion.stringToBoolean
        (getAttributeValue(ATTR_SUPPORTS_CHUNKING, scope, null),
         defaultSupportsChunking(scope));
  }

  /**
   * This method is called to determine whether this type of query supports Traction chunking.
   * Classes that extend this class and know that the data they search explicitly does not
   * support Traction chunking, should return <CODE>FALSE</CODE> immediately from this method
   * (or the code should be modified to not invoke this tag to search for chunks).
   *
   * @return this implementation returns true
   * @param scope a {@link com.bralatix.sdk.sdl.Scope} object.
   */
  protected boolean defaultSupportsChunking(Scope scope) {
    return true;
  }
  
  /**
   * Gets whether duplicate entries should be included.
   */
  protected boolean getDuplicates(Scope scope) {
    return NativeTypeConversion.stringToBoolean
        (getAttributeValue(ATTR_DUPLICATES, scope), true);
  }
  
  /**
   * Gets the maximum number of expected results.
   */
  protected int getMax(Scope scope) {
    // A missing or unparsable "max" gives -1.
    return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_MAX, scope, null), -1);
  }
  
  /**
   * Gets whether the focus date range of the current journal request should filter the search.
   */
  protected boolean getUseDateRange(Scope scope) {
    // Defaults to "f", so the date range applies only when it is asked for explicitly.
    return NativeTypeConversion.string2boolean(getAttributeOrURLParameterValue(scope, this,
        ATTR_USE_DATE_RANGE, "f"), false);
  }

  /**
   * Gets the type of date used to filter the search between, or null if the default should be used.
   */
  protected String getDateType(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_DATE_TYPE, null);
  }
  
  /**
   * Gets the date used to filter the search between, or null if the default should be used.
   */
  protected String getStartDate(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_START_DATE, null);
  }
  
  /**
   * Gets the date used to filter the search between, or null if the default should be used.
   */
  protected String getEndDate(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_END_DATE, null);
  }
  
  /**
   * Return the type of relative date range used to filter the search.
   */
  protected String getLastDate(Scope scope) {
    return getAttributeOrURLParameterValue(scope, this, ATTR_LAST_DATE, null);
  }

  private final QueryDateRangeUtil.Params getQueryDateRangeParams
      (final Scope scope) {
    // The values are read lazily from the scope each time QueryDateRangeUtil asks for them.
    return new QueryDateRangeUtil.Params() {
      @Override
      public final DateRange getSpecificRange() {
        return (getUseDateRange(scope))
            ? scope.getCurrentJournalRequest().getFocusRange() : null; 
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
   * Local limits applied to the copied journal request. The minimum is always -1.
   */
  protected final Entries.LocalParameters defaultLocalParameters =
      new Entries.LocalParameters() {
        @Override
        public final boolean supportsChunking(Scope scope) {
          return AbstractSearchTag.this.supportsChunking(scope);
        }
        
        @Override
        public final int getMin(Scope scope) {
          return -1;
        }
        
        @Override
        public final int getMax(Scope scope) {
          return AbstractSearchTag.this.getMax(scope);
        }

        @Override
        public final Set<TractionId> getEntriesToSkip(Scope scope) {
          // Entries already seen are skipped only when "duplicates" is false. Null means skip
          // nothing.
          return (!getDuplicates(scope))
              ? Entries.getDuplicateEntriesSet(scope) : null;
        }
  };
}
