/*
 * Turns a submitted file-name search form into the URL of an advanced search results report.
 * setValues picks a search engine: the one named by the definition's "engine" property, or else
 * the user's preferred engine. It then checks the "field_value" term, builds a query from
 * FileNameQueryParameters and stores the result URL as "new_url" on the definition's form
 * properties. FileNameQueryParameters ORs an exact quoted file-name match with an AND of per-word
 * wildcard parts, and restricts results to types "p" and "a" plus any extra filter. Sort, type,
 * status, proj and date settings come from the "query" namespace of formProperties(), and
 * LocalDateRangeParams supplies the date settings.
 */
package com.bralatix.extsearch.data;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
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
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;
import com.bralatix.search.shared.tag.SearchEngineTag;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;

/**
 * Only setValues does real work; the other data-source callbacks below do nothing or return null.
 */
public final class QuickFileNameSearchSource extends AbstractDataSource {

   public QuickFileNameSearchSource(final Context context, final Configuration sourceFactoryConfig, final FormDefinition definition) {
      super(context, sourceFactoryConfig, definition);
   }


   // These lifecycle methods are not needed.
   @Override public void getValues(final Map<String, String> defaultValues, final GetPutProperty formStore) { /* Nothing to do. */ }
   @Override public String getDraftDisplayTitle(final GetProperty formProps) { return null; }
   @Override public PersonalDraftType getDraftType(final GetProperty formProps) { return null; }
   @Override public Map<String, String> getUpdatedDependentValues(final GetProperty formProps, final String dependentField) { return null; }


   /**
    * Checks run in a fixed order: engine first, then search term. Each failure writes a message
    * under "_search" in errors and returns before "new_url" is written, so a failed submission
    * leaves no URL behind.
    */
   @Override
   public void setValues(final GetProperty formValues, final GetPutProperty errors) {
      // Build a URL to perform the search as a report.
      final GetPutProperty output = definition.getFormProperties();
      // Determine the search engine.
      final SearchEngineTag.SelectedSearchEngine selectedSearchEngine = getSelectedSearchEngine();
      final SearchEngine<?,?> searchEngine = selectedSearchEngine.getEngine();
      // The engine is null when the named engine is not found by the search factory, or when the
      // user preference yields none.
      if (searchEngine == null) {
         errors.putProperty("_search", "No search engine.");
         return;
      }
      // Find the file name search text.
      final String searchTerm = formValues.getProperty("field_value");
      // isBlank treats null, empty and whitespace-only input alike, so a term of "   " is rejected
      // here rather than producing an empty query.
      if (StringUtils.isBlank(searchTerm)) {
         errors.putProperty("_search", "Please enter a value.");
         return;
      }
      // Create the search query.
      final SearchQuery<?,?> query = createQuery(searchEngine, searchTerm);
      // Create a report URL.
      final TractionUrl url = context.getSdkFactory()
            .createUrl(TractionUrlGenerator.getReadOnlyFormAction(), context);
      // The "adv" flag matches the "adv" query type reported by
      // FileNameQueryParameters.getQueryType.
      url.putBooleanProperty("adv", true);
      // The second argument is true only when the engine came from the "engine" property rather
      // than from the user's preference.
      final String newUrl = query.getResultsURL(url, selectedSearchEngine.wasSpecificallyRequested());
      output.putProperty("new_url", newUrl);
   }


   /**
    * A non-blank "engine" property wins over the user preference, and that choice is recorded as
    * the requested flag for later use in the results URL.
    */
   private SearchEngineTag.SelectedSearchEngine getSelectedSearchEngine() {
      final String engineName = definition.getFormProperties().getProperty("engine");
      final SearchEngine<?, ?> searchEngine =
            StringUtils.isNotBlank(engineName)
                  ? ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName)
                  : context.getUser().getUserPreferences(context).getSearchEngine();
      return new SearchEngineTag.SelectedSearchEngine(searchEngine, StringUtils.isNotBlank(engineName));
   }


   private GetProperty getQueryFormProperties() {
      // The query settings are exposed read-only because the parameter objects below only read
      // them.
      return formProperties().getNamespace("query").toReadOnly();
   }


   private SearchQuery<?,?> createQuery(final SearchEngine<?,?> searchEngine, final String fileNameSearch) {
      return searchEngine.createQuery(context, createFileNameQueryParameters(searchEngine, fileNameSearch));
   }

   private FileNameQueryParameters createFileNameQueryParameters(
         final SearchEngine<?,?> engine,
         final String fileNameQuery)
   {
      // Every query setting is read once here and captured in the parameters object; the date
      // settings instead stay live through LocalDateRangeParams.
      final GetProperty queryProperties = getQueryFormProperties();
      return new FileNameQueryParameters(
            engine,
            fileNameQuery,
            queryProperties.getProperty("filter"),
            queryProperties.getProperty("sortby"),
            queryProperties.getProperty("types"),
            queryProperties.getProperty("statuses"),
            queryProperties.getProperty("proj"),
            getQueryDateRangeParams(queryProperties));
   }

   private QueryDateRangeUtil.Params getQueryDateRangeParams(final GetProperty queryProperties) {
      return new LocalDateRangeParams(queryProperties);
   }


   /**
    * This class is used as parameters for a search query.
    */
   private static final class FileNameQueryParameters implements SearchQuery.Parameters
   {
      /**
       * One shared, stateless instance serves every query. It reports a single attribute,
       * showDuplicates, always "true"; any other name, including blank or null, yields null, and
       * foreachCompleteValue never calls the consumer.
       */
      private static final SearchQuery.Attributes ATTRIBUTES = new SearchQuery.Attributes() {
         @SuppressWarnings("synthetic-access")
         @Override public String getProperty(final String name) {
            if ( StringUtils.isBlank(name) ) return null;
            if ( "showDuplicates".equals(name) ) return "true"; // NON-NLS
            return null;
         }

         @SuppressWarnings("synthetic-access")
         @Override public String[] getPropertyNames() {
            return new String[]{"showDuplicates"}; // NON-NLS
         }

         @Override public void foreachCompleteValue(final String name, final Consumer<String> consumer) { /* Nothing */ }
      };

      private final SearchEngine<?,?> engine;
      private final String filterSpec;
      private final String sortBySpec;
      private final String typesSpec;
      private final String statusesSpec;
      private final String proj;
      private final String fileNameSearch;
      private final QueryDateRangeUtil.Params dateRangeParams;

      private FileNameQueryParameters(
            final SearchEngine<?,?> engine,
            final String fileNameSearch,
            final String filterSpec,
            final String sortBySpec,
            final String typesSpec,
            final String statusesSpec,
            final String proj,
            final QueryDateRangeUtil.Params dateRangeParams)
      {
         this.engine = engine;
         this.fileNameSearch = fileNameSearch;
         this.filterSpec = filterSpec;
         this.sortBySpec = sortBySpec;
         this.typesSpec = typesSpec;
         this.statusesSpec = statusesSpec;
         this.proj = proj;
         this.dateRangeParams = dateRangeParams;
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public String getQuery() {
         // For a term T whose simple parts are A and B, this yields (filename:"T") OR (PA AND PB),
         // where PA and PB are the engine's wildcard forms of A and B, so a hit needs either the
         // whole term as typed or every part.
         return '(' + getExactMatchQuery() + ") OR (" + getPartsQuery() + ')';
      }

      private String getExactMatchQuery() {
         return "filename:\"" + getLiteralFieldValue() + '"';
      }

      /**
       * Each part of the term is rendered by the engine's query helper against the "filename"
       * field in PREFIX_AND_SUFFIX wildcard mode, and the rendered parts are joined with " AND ".
       */
      private String getPartsQuery() {
         return StringUtil.join(
               SearchQuery.getSimpleQueryParts(this.fileNameSearch).stream()
                     .map((part) -> this.engine.getQueryHelper().createQueryString(
                           part,
                           SearchQuery.WildcardMode.PREFIX_AND_SUFFIX,
                           "filename",
                           false)).iterator(),
               " AND ");
      }

      /**
       * The term first goes through WildcardMode.NONE, then any double quotes are escaped, so a
       * quote inside the term cannot close the filename:"..." phrase early.
       */
      private String getLiteralFieldValue() {
         return StringEscapeUtil.escapeChars(
               SearchQuery.WildcardMode.NONE.apply(
                     this.fileNameSearch,
                     true,
                     true),
               '"');
      }

      @Override
      public String getQueryType() {
         return "adv";
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public List<? extends SearchFilter> getFilters() {
         // With a blank filterSpec the filter is just the type clause in parentheses. With
         // filterSpec "x" it becomes "(<type p or a>) AND (x)", so the user filter can only narrow
         // the type restriction, never widen it.
         final String filters =
               '(' + EntryField.createAnySearchFilter(
                     "type",
                     ImmutableSet.of("p", "a")) + ')'
                     + (StringUtils.isBlank(this.filterSpec)
                     ? ""
                     : (" AND (" + this.filterSpec + ')')); // NON-NLS
         // The raw SearchEngine cast lets the wildcard-typed engine be passed to the Filter
         // constructor; exactly one filter is returned.
         return ImmutableList.of(new SearchQuery.Filter((SearchEngine) this.engine, filters));
      }

      @Override
      public String getSortBy() {
         return this.sortBySpec;
      }

      @Override
      public String getTypes() {
         return this.typesSpec;
      }

      @Override
      public String getStatuses() {
         return this.statusesSpec;
      }

      @Override
      public String getProj() {
         return this.proj;
      }

      @Override
      public String getSimilarTo() {
         return null;
      }

      @Override
      public String getSimilarType() {
         return null;
      }

      @Override
      public String getFacets() {
         return null;
      }

      @Override
      public SearchQuery.Attributes getAttributes() {
         return ATTRIBUTES;
      }

      @Override
      public boolean includeTemplates() {
         return false;
      }

      @Override
      public QueryDateRangeUtil.QueryDateRange getDateRange() {
         // The range is recomputed from the live parameters on every call rather than cached.
         return QueryDateRangeUtil.getQueryDateRange(this.dateRangeParams);
      }

      @SuppressWarnings("static-method")
      @Override
      public GetProperty getOtherProperties() {
         return SimpleProperties.emptyGetProperty();
      }
   }


   /**
    * Adapts the "query" properties to QueryDateRangeUtil.Params. Every getter reads the properties
    * at call time, so nothing is copied at construction.
    */
   private static class LocalDateRangeParams implements QueryDateRangeUtil.Params {
      private final GetProperty queryProperties;
      public LocalDateRangeParams(final GetProperty queryProperties) {
         super();
         this.queryProperties = queryProperties;
      }
      @SuppressWarnings("synthetic-access")
      @Override
      public DateRange getSpecificRange() {
         // A specific range is returned only when "daterange" is true and "edate" is non-blank.
         // "sdate" may still be blank or null and is passed on unchanged. In every other case the
         // method returns null and the sd, ed, ld and datetype settings apply instead.
         if ( this.queryProperties.getBooleanProperty("daterange") ) {
            final String sdate = this.queryProperties.getProperty("sdate"); // NON-NLS
            final String edate = this.queryProperties.getProperty("edate"); // NON-NLS
            if ( StringUtils.isNotBlank(edate) ) {
               return new StandardDateRange( sdate, edate );
            }
         }
         return null;
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public String getType() {
         return this.queryProperties.getProperty("datetype");
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public String getStartDateSpec() {
         return this.queryProperties.getProperty("sd");
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public String getEndDateSpec() {
         return this.queryProperties.getProperty("ed");
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public String getLastDateSpec() {
          return this.queryProperties.getProperty("ld");
      }
   }
}
