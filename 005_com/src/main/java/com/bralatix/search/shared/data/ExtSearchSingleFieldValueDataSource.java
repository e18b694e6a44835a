/*
 * Turns one submitted field value into a search results URL. setValues checks the form
 * definition's "field" property, picks a search engine and requires a non-blank "field_value". It
 * then packs the value and the settings in the "query" namespace into a
 * SingleFieldValueParameters. The engine builds a SearchQuery from those parameters, and the
 * query's results URL is written back into the definition's form properties as "new_url". Any
 * failed check writes one message under "_search" in errors and stops. getValues does nothing.
 */
package com.bralatix.search.shared.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;

public final class ExtSearchSingleFieldValueDataSource extends AbstractDataSource {
  /**
   * Holds the values gathered in setValues as a SearchQuery.Parameters object. getFacets,
   * getSimilarTo and getSimilarType always return null, and getOtherProperties always returns an
   * empty property set.
   */
  private static final class SingleFieldValueParameters implements SearchQuery.Parameters {
    private final SearchEngine<?, ?> engine;
    private final String fieldName;
    private final String fieldValue;
    private final boolean separateTerms;
    private final SearchQuery.WildcardMode requestedWildcardMode;
    private final List<? extends SearchFilter> filters;
    private final String sortBySpec;
    private final String typesSpec;
    private final String statusesSpec;
    private final String proj;
    private final boolean includeTemplates;
    private final QueryDateRangeUtil.Params dateRangeParams;
    private final GetProperty queryAttrProperties;
    /**
     * Adapter over the "attributes" namespace of the query settings. foreachCompleteValue loads
     * the list stored under the name through SimpleProperties.loadList and passes each element to
     * the callback in order.
     */
    private final SearchQuery.Attributes attributes = new SearchQuery.Attributes() {
      @Override
      public final void foreachCompleteValue(final String name, final Consumer<String> callback) {
        for (final String value : SimpleProperties.loadList(queryAttrProperties, name)) callback.accept(value);
      }
      
      @Override
      public final String getProperty(final String name) {
        return queryAttrProperties.getProperty(name);
      }

      @Override
      public final String[] getPropertyNames() {
        return queryAttrProperties.getPropertyNames();
      }
    };
   
    private SingleFieldValueParameters(final SearchEngine<?, ?> engine, final String fieldName, final String fieldValue, final boolean separateTerms, final SearchQuery.WildcardMode requestedWildcardMode, final List<SearchFilter> filters, final String sortBySpec, final String typesSpec, final String statusesSpec, final String proj, final boolean includeTemplates, final QueryDateRangeUtil.Params dateRangeParams, final GetProperty queryAttrProperties) {
      this.engine = engine;
      this.fieldName = fieldName;
      this.fieldValue = fieldValue;
      this.separateTerms = separateTerms;
      this.requestedWildcardMode = requestedWildcardMode;
      this.filters = filters;
      this.sortBySpec = sortBySpec;
      this.typesSpec = typesSpec;
      this.statusesSpec = statusesSpec;
      this.proj = proj;
      this.includeTemplates = includeTemplates;
      this.dateRangeParams = dateRangeParams;
      this.queryAttrProperties = queryAttrProperties;
    }
    
    @Override
    public final String getQuery() {
      // When terms are separated, the engine's query helper builds the query string from the
      // value, wildcard mode, field name and useCaseSensitiveQuery(). Otherwise the whole value
      // becomes a single quoted phrase after the field name, in the form fieldName:"value".
      if (separateTerms) return engine.getQueryHelper().createQueryString(fieldValue, requestedWildcardMode, fieldName, useCaseSensitiveQuery());
      return fieldName + ":" + getLiteralFieldValue();
    }
    
    private final String getLiteralFieldValue() {
      // The wildcard mode is applied before escaping and quoting, so any characters it adds end up
      // inside the quotes. Double quotes in the value are escaped by StringEscapeUtil so they
      // cannot close the phrase early.
      final String queryFieldValue = requestedWildcardMode.apply(fieldValue, true, true);
      return "\"" + StringEscapeUtil.escapeChars(queryFieldValue, '"') + "\"";
    }
    
    @Override
    public final String getQueryType() {
      // The "adv" query type matches the "adv" flag that setValues sets on the base results URL.
      return "adv";
    }
    
    @Override
    public final List<? extends SearchFilter> getFilters() {
      return filters;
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
    public final SearchQuery.Attributes getAttributes() {
      return attributes;
    }
    
    @Override
    public final boolean includeTemplates() {
      return includeTemplates;
    }
    
    @Override
    public final GetProperty getOtherProperties() {
      return SimpleProperties.emptyGetProperty();
    }
    
    @Override
    public final QueryDateRangeUtil.QueryDateRange getDateRange() {
      // The date range is resolved again from the date-range params on every call; it is not
      // cached.
      return QueryDateRangeUtil.getQueryDateRange(dateRangeParams);
    }
  }
  
  public ExtSearchSingleFieldValueDataSource(final Context context, final Configuration sourceFactoryConfig, final FormDefinition definition) {
    super(context, sourceFactoryConfig, definition);
  }
  
  @Override
  public final void getValues(final Map<String, String> defaultValues, final GetPutProperty formStore) { }
  
  @Override
  public final void setValues(final GetProperty formValues, final GetPutProperty errors) {
    // The same property object supplies "field" and "engine" and receives the "new_url" result.
    final GetPutProperty properties = definition.getFormProperties();

    final String fieldName = properties.getProperty("field");
    // Checks run in this order: field name, then engine, then value. Only the first failure is
    // reported, and each one overwrites the same "_search" key.
    if (StringUtils.isBlank(fieldName)) {
      errors.putProperty("_search", "No field name supplied.");
      return;
    }
    
    final SearchEngineTag.SelectedSearchEngine selectedEngine = getSelectedSearchEngine();
    if (selectedEngine.getEngine() == null) {
      errors.putProperty("_search", "No search engine.");
      return;
    }
    
    final String fieldValue = formValues.getProperty("field_value");
    if (StringUtils.isBlank(fieldValue)) {
      errors.putProperty("_search", "Please enter a value.");
      return;
    }

    // separateTerms and the wildcard mode come from the submitted form values. Values in the
    // "query" namespace serve as defaults, so a submitted setting overrides the configured one.
    final SearchQuery<?, ?> query = createQuery(context, selectedEngine.getEngine(), fieldName, fieldValue, separateTerms(formValues), getRequestedWildcardMode(formValues));

    // The base for the results URL is the read-only form action with adv=true. getResultsURL is
    // also told whether the engine was named explicitly.
    final TractionUrl url = context.getSdkFactory().createUrl(TractionUrlGenerator.getReadOnlyFormAction(), context);
    url.putBooleanProperty("adv", true);
    
    final String queryUrl = query.getResultsURL(url, selectedEngine.wasSpecificallyRequested());
    // The URL goes back to the caller through the "new_url" form property; setValues returns
    // nothing.
    properties.putProperty("new_url", queryUrl);
  }
  
  @Override
  public final String getDraftDisplayTitle(final GetProperty formValues) {
    return null;
  }
  @Override
  public final PersonalDraftType getDraftType(final GetProperty formValues) {
    return null;
  }
  
  @Override
  public final Map<String, String> getUpdatedDependentValues(final GetProperty formValues, final String modifiedFieldName) {
    return null;
  }
  
  /**
   * A non-blank "engine" property looks the engine up by name and marks it as specifically
   * requested (true). Otherwise the user's preferred engine is used and marked false. setValues
   * rejects either choice if getEngine() is null.
   */
  private final SearchEngineTag.SelectedSearchEngine getSelectedSearchEngine() {
    final String engineName = definition.getFormProperties().getProperty("engine");
    if (StringUtils.isNotBlank(engineName)) return new SearchEngineTag.SelectedSearchEngine(ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName), true);
    return new SearchEngineTag.SelectedSearchEngine(context.getUser().getUserPreferences(context).getSearchEngine(), false);
  }
  
  private final SearchQuery.WildcardMode getRequestedWildcardMode(final GetProperty formValues) {
    // If "wildcard" is missing or does not match a constant, enumFromString falls back to NONE.
    return ObjectsUtil.enumFromString(SearchQuery.WildcardMode.class, formValues.withDefaults(getQueryFormProperties()).getProperty("wildcard"), SearchQuery.WildcardMode.NONE);
  }
  
  private final boolean separateTerms(final GetProperty formValues) {
    // If neither the form values nor the query settings set "separate_terms", it defaults to
    // false.
    return formValues.withDefaults(getQueryFormProperties()).getBooleanProperty("separate_terms", false);
  }
  
  private final GetProperty getQueryFormProperties() {
    // A read-only view of the "query" namespace. It serves both as defaults for the submitted
    // values and as the source of all query settings.
    return formProperties().getNamespace("query").toReadOnly();
  }
  
  private final SearchQuery<?, ?> createQuery(final Context context, final SearchEngine<?, ?> engine, final String fieldName, final String fieldValue, final boolean separateTerms, final SearchQuery.WildcardMode requestedWildcardMode) {
    return engine.createQuery(context, createSingleFieldValueParameters(context, engine, fieldName, fieldValue, separateTerms, requestedWildcardMode));
  }
  
  private final SingleFieldValueParameters createSingleFieldValueParameters(final Context context, final SearchEngine<?, ?> engine, final String fieldName, final String fieldValue, final boolean separateTerms, final SearchQuery.WildcardMode requestedWildcardMode) {
    final GetProperty queryProperties = getQueryFormProperties();
    
    // The "filter" spec is parsed into SearchFilter objects by the engine's query helper.
    // "templates" defaults to false, and the "attributes" namespace is passed through unchanged
    // for the attributes adapter.
    return new SingleFieldValueParameters(engine, fieldName, fieldValue, separateTerms, requestedWildcardMode, engine.getQueryHelper().getSearchFilters(context, queryProperties.getProperty("filter")), queryProperties.getProperty("sortby"), queryProperties.getProperty("types"), queryProperties.getProperty("statuses"), queryProperties.getProperty("proj"), queryProperties.getBooleanProperty("templates", false), getQueryDateRangeParams(queryProperties), queryProperties.getNamespace("attributes"));
  }
  
  private final QueryDateRangeUtil.Params getQueryDateRangeParams(final GetProperty queryProperties) {
    return new LocalQueryDateRangeParams(queryProperties);
  }
  
  /**
   * Reads date-range settings from the query properties: "datetype" for the type, "sd", "ed" and
   * "ld" for the date specs, and "daterange", "sdate" and "edate" for a fixed range.
   */
  private static class LocalQueryDateRangeParams implements QueryDateRangeUtil.Params {
    private final GetProperty queryProperties;
    
    public LocalQueryDateRangeParams(final GetProperty queryProperties) {
      this.queryProperties = queryProperties;
    }
    
    @Override
    public final DateRange getSpecificRange() {
      // A fixed range is built only when "daterange" is true and "edate" is non-blank; "sdate" may
      // be blank. In every other case the method returns null and no fixed range is supplied.
      if (queryProperties.getBooleanProperty("daterange")) {
        final String sdate = queryProperties.getProperty("sdate");
        final String edate = queryProperties.getProperty("edate");
        if (StringUtils.isNotBlank(edate)) return new StandardDateRange(sdate, edate);
      }
      return null;
    }
    
    @Override
    public final String getType() {
      return queryProperties.getProperty("datetype");
    }
    
    @Override
    public final String getStartDateSpec() {
      return queryProperties.getProperty("sd");
    }
    
    @Override
    public final String getEndDateSpec() {
      return queryProperties.getProperty("ed");
    }
    
    @Override
    public final String getLastDateSpec() {
      return queryProperties.getProperty("ld");
    }
  }
}
