/*
 * Form data source that turns one entered value into a file-name search and returns a results URL.
 * setValues picks a search engine, checks the "field_value" input and builds a query from
 * FileNameQueryParameters. Those parameters take their filter, sort, types, statuses, project and
 * date settings from the form's "query" namespace. The engine turns them into a query whose
 * results URL is stored as "new_url" in the definition's form properties. Failures instead put a
 * message under "_search" in formData and stop early.
 */
package com.bralatix.extsearch.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.tag.SearchEngineTag;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;

public final class QuickFileNameSearchSource extends AbstractDataSource {
  public QuickFileNameSearchSource(Context context, Configuration sourceFactoryConfig, FormDefinition definition) {
    super(context, sourceFactoryConfig, definition);
  }

  @Override
  public final void getValues(Map<String, String> formContacts, GetPutProperty successMessages) {
  }

  @Override
  public final void setValues(GetProperty formValues, GetPutProperty formData) {
    // The URL result goes into the definition's form properties, while user-facing messages are
    // written to formData.
    GetPutProperty newData = definition.getFormProperties();
    
    SearchEngineTag.SelectedSearchEngine selectedSearchEngine = getSelectedSearchEngine();
    
    // Without an engine no query can be built, so this stops before reading the input.
    if(selectedSearchEngine.getEngine() == null) {
      formData.putProperty("_search", "No search engine.");
      return;
    }
    
    String fieldValue = formValues.getProperty("field_value");
    
    // isBlank also rejects whitespace-only input, not just null or empty.
    if(StringUtils.isBlank(fieldValue)) {
      formData.putProperty("_search", "Please enter a value.");
      return;
    }
    
    SearchQuery<?,?> query = createQuery(selectedSearchEngine.getEngine(), fieldValue);
    
    // The results URL is built on the read-only form action, and "adv" marks it as an advanced
    // search to match getQueryType.
    TractionUrl baseUrl = context.getSdkFactory().createUrl(FormUtil.getReadOnlyFormAction(), context);
    
    baseUrl.putBooleanProperty("adv", true);
    
    // The flag is true only when the engine came from the form's "engine" property, so the URL can
    // record that choice.
    String url = query.getResultsURL(baseUrl, selectedSearchEngine.wasSpecificallyRequested());
    
    newData.putProperty("new_url", url);
  }

  @Override
  public final String getDraftDisplayTitle(GetProperty formValues) {
    return null;
  }

  @Override
  public final PersonalDraftType getDraftType(GetProperty formValues) {
    return null;
  }

  @Override
  public final Map<String,String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName) {
    return null;
  }
  
  /**
   * A non-blank "engine" form property selects that engine by name from the server's search
   * factory and marks it as specifically requested. Otherwise the user's preferred engine is used
   * and marked as not requested.
   */
  private final SearchEngineTag.SelectedSearchEngine getSelectedSearchEngine() {
    String engineName = definition.getFormProperties().getProperty("engine");
    
    if(StringUtils.isNotBlank(engineName)) {
      return new SearchEngineTag.SelectedSearchEngine(ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName), true);
    }
    
    return new SearchEngineTag.SelectedSearchEngine(context.getUser().getUserPreferences(context).getSearchEngine(), false);
  }
  
  /**
   * Read-only view of the "query" sub-namespace, so building the parameters cannot change the
   * form's stored properties.
   */
  private final GetProperty getQueryFormProperties() {
    return formProperties().getNamespace("query").toReadOnly();
  }

  private final SearchQuery<?,?> createQuery(SearchEngine<?,?> searchEngine, String fileNameQuery) {
    return searchEngine.createQuery(context, createFileNameQueryParameters(searchEngine, fileNameQuery));
  }
  
  private final FileNameQueryParameters createFileNameQueryParameters(SearchEngine<?,?> searchEngine, String fileNameQuery) {
    GetProperty queryForm = getQueryFormProperties();
    
    // Argument order follows the constructor: types, then statuses, then proj.
    return new FileNameQueryParameters(
        searchEngine,
        fileNameQuery,
        queryForm.getProperty("filter"),
        queryForm.getProperty("sortby"),
        queryForm.getProperty("types"),
        queryForm.getProperty("statuses"),
        queryForm.getProperty("proj"),
        getQueryDateRangeParams(queryForm));
  }

  private final QueryDateRangeUtil.Params getQueryDateRangeParams(GetProperty queryForm) {
    return new LocalDateRangeParams(queryForm);
  }

  /**
   * Immutable per-search parameters; all values are fixed at construction and the query and filter
   * strings are derived on each call.
   */
  private static final class FileNameQueryParameters implements SearchQuery.Parameters {

    private final SearchEngine<?, ?> engine;
    private final String fileNameSearch;
    private final String filterSpec;
    private final String sortBySpec;
    private final String typesSpec;
    private final String proj;
    private final QueryDateRangeUtil.Params dateRangeParams;
    private final String statusesSpec;

    private FileNameQueryParameters(SearchEngine<?, ?> searchEngine, String fileNameSearch,
        String filterSpec, String sortBySpec, String typesSpec, String statusesSpec, String proj,
        QueryDateRangeUtil.Params dateRangeParams) {
      this.engine = searchEngine;
      this.fileNameSearch = fileNameSearch;
      this.filterSpec = filterSpec;
      this.sortBySpec = sortBySpec;
      this.typesSpec = typesSpec;
      this.statusesSpec = statusesSpec;
      this.proj = proj;
      this.dateRangeParams = dateRangeParams;
    }

    @Override
    public final String getQuery() {
      // match original filename exactly
      final String exactMatchQuery = getExactMatchQuery();

      // match file parts
      final String partsQuery = getPartsQuery();

      // A file matches if its filename equals the whole value as a quoted phrase, or if it
      // contains every part of the value.
      return "(" + exactMatchQuery + ") OR (" + partsQuery + ")";
    }

    @Override
    public final String getQueryType() {
      return "adv";
    }

    @Override
    public final String getFilter() {

      // Always restrict to project share and attachment documents.
      final String fixedFilter = EntryField.createAnySearchFilter("type", ImmutableSet.of( //
          DocumentType.PROJECT_SHARE.getName(), //
          DocumentType.ATTACHMENT.getName() //
      ));


      // Example: with filterSpec "status:open" the result is the fixed type filter followed by "
      // AND (status:open)". A blank spec leaves only the fixed type filter.
      final String filter;
      if (StringUtils.isBlank(filterSpec)) {
        filter = fixedFilter;
      } else {
        filter = fixedFilter + " AND (" + filterSpec + ")";
      }

      return filter;
    }

    @Override
    public final String getSortBy() {
      return sortBySpec;
    }

    @Override
    public final String getTypes() {
      return typesSpec;
    }

    @Override
    public final String getStatuses() {
      return statusesSpec;
    }

    @Override
    public final String getFacets() {
      return null;
    }

    @Override
    public final String getProj() {
      return proj;
    }

    @Override
    public final String getSimilarTo() {
      return null;
    }

    @Override
    public final String getSimilarType() {
      return null;
    }

    @Override
    public final QueryDateRangeUtil.QueryDateRange getDateRange() {
      return QueryDateRangeUtil.getQueryDateRange(dateRangeParams);
    }

    @Override
    public final SearchQuery.Attributes getAttributes() {
      return ATTRIBUTES;
    }


    @Override
    public final boolean includeTemplates() {
      return false;
    }


    @Override
    public final GetProperty getOtherProperties() {
      return SimpleProperties.emptyGetProperty();
    }

    /**
     * Shared by every instance; the only exposed property is "showDuplicates", always "true", and
     * any other name yields null.
     */
    private static final SearchQuery.Attributes ATTRIBUTES = new SearchQuery.Attributes() {

      @Override
      public final void foreachCompleteValue(String field, Consumer<String> completedValueConsumer) {
      }

      @Override
      public final String[] getPropertyNames() {
        return new String[] { "showDuplicates" };
      }

      @Override
      public final String getProperty(String name) {
        // Guards the switch, which would throw NullPointerException on a null name.
        if (StringUtils.isBlank(name)) {
          return null;
        }

        final String value;
        switch (name) {
          case "showDuplicates":
            value = "true";
            break;

          default:
            value = null;
            break;
        }

        return value;
      }
    };

    private final String getExactMatchQuery() {
      return "filename:\"" + getLiteralFieldValue() + "\"";
    }

    private final String getPartsQuery() {
      // Each part becomes an engine-specific query on the "filename" field, with wildcards on both
      // sides, so it matches anywhere in the name. Joining with AND requires every part to match.
      final Iterator<String> partsIter = SearchQuery.getSimpleQueryParts(fileNameSearch).stream().map(part -> { //
        return engine.createQueryString(part, SearchQuery.WildcardMode.PREFIX_AND_SUFFIX, //
            "filename", false);
      }).iterator();

      return FormUtil.join(partsIter, " AND ");
    }

    /**
     * Applies the NONE wildcard mode to the raw value, then escapes double quotes so the value can
     * sit inside the quoted filename phrase of getExactMatchQuery.
     */
    private final String getLiteralFieldValue() {
      final String wildcardedValue = SearchQuery.WildcardMode.NONE.apply(fileNameSearch, true, true);
      return FormUtil.escapeChars(wildcardedValue, '"');
    }
  }
  
  

  /**
   * Exposes the query form's date settings to QueryDateRangeUtil, reading each key from the form
   * on every call.
   */
  private static class LocalDateRangeParams implements QueryDateRangeUtil.Params {
    private final GetProperty queryForm;
    
    public LocalDateRangeParams(GetProperty queryForm) {
      this.queryForm = queryForm;
    }
    
    @Override
    public final DateRange getSpecificRange() {

      // A specific range is returned only when the "daterange" flag is set and "edate" is
      // non-blank. "sdate" is passed through as is, even if blank. In every other case the result
      // is null.
      if (queryForm.getBooleanProperty("daterange")) {
        final String sdate = queryForm.getProperty("sdate");
        final String edate = queryForm.getProperty("edate");

        if(StringUtils.isNotBlank(edate)) {
          return new StandardDateRange(sdate, edate);
        }
      }
      
      return null;
  }

    /**
     * The type and the three date specs come straight from the "datetype", "sd", "ed" and "ld"
     * form keys, with no checks.
     */
    @Override
    public final String getType() {
      return queryForm.getProperty("datetype");
    }

    @Override
    public final String getStartDateSpec() {
      return queryForm.getProperty("sd");
    }

    @Override
    public final String getEndDateSpec() {
      return queryForm.getProperty("ed");
    }

    @Override
    public final String getLastDateSpec() {
      return queryForm.getProperty("ld");
    }

  }
}
