package com.bralatix.search.solr;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.shared.tag.SearchEngineDebug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery.SortClause;
import org.apache.solr.common.SolrDocument;

/**
 * Builds Solr requests from search settings, adding the filter queries that limit results to the
 * projects and items the user may read unless the query is internal.
 */
public class SolrQuery extends SearchQuery<org.apache.solr.client.solrj.SolrQuery, SolrDocument> {
   
   static public final String QUERY_ALL = "*:*";
   
   // Prepended to the query text when the native query is a boost query.
   // The boost directive is inserted if the query does not contain an "advanced"
   // expression such as "boolean OR" but contains only terms and quoted phrases.
   static private final String BOOST_QUERY_DIRECTIVE = "{!boost b=hwboost}";
   
   /**
    * The boosted form of the match-all query, so isAllQuery recognizes both the plain and boosted
    * versions.
    */
   static private final String QUERY_ALL_WITH_BOOST_DIRECTIVE =
         BOOST_QUERY_DIRECTIVE + QUERY_ALL;
   
   /**
    * Fields returned outside debug mode; "attr_*" is a wildcard, so every field starting with
    * "attr_" is returned.
    */
   static private final String[] RESPONSE_INCLUDE_FIELDS_NORMAL = {
      "id",
      "documentid",
      "title",
      "source",
      "text_head",
      "attr_*",
      };

   /**
    * A "dangerous" query is one that would let the user run a Solr query parsed by
    * the libraries at issue in CVE-2017-12629. 
    * 
    * @param queryText
    * @return boolean indicating if this is a "dangerous" query
    */
   static public final boolean isUnsupportedQuery(String queryText) {
      // The match ignores case, so "{!XMLPARSER" is caught as well; the parser check applies to
      // the whole query text, quoted phrases included.
      if (StringUtils.containsIgnoreCase(queryText, "{!xmlparser")
            || StringUtils.containsIgnoreCase(queryText, "{!sql")
            || StringUtils.containsIgnoreCase(queryText, "{!type=")) {
         // When the server setting allows these queries, the query text is logged and the query
         // passes through.
         if (ServerConfiguration.getInstance().getServer().getSettings()
               .getBooleanProperty("solr_allow_dangerous_queries")) {
            Debug.logImportantInfo("Not suppressing \"dangerous\" Solr query, because "
                  + "this server has been configured to allow them in spite of potential "
                  + "vulnerabilities such as CVE-2017-12629 (see log file for details).");
            Debug.log.println("Query text: " + queryText);
            return false;
         }
         
         return true;
      }
      
      return false;
   }
   
   static protected void addSort(org.apache.solr.client.solrj.SolrQuery request,
         String value) {
      SortClause sort = createSortClause(value);
      if (sort != null) {
         request.addSort(sort);
      }
   }

   /**
    * @param sort string of form -FIELD or +FIELD (the initial character is required)
    * @return the SortClause instance, or null of no valid sort field was specified
    */
   static protected SortClause createSortClause(String sort) {
      // Needs at least one character after the sign; "+" alone or a blank string gives null, so
      // addSort adds nothing.
      if (StringUtils.isBlank(sort) || sort.length() <= 1) {
         return null;
      }
      String fieldName = sort.substring(1);
      // Only a leading '+' or '-' is accepted; "title" without a sign gives null and is ignored.
      switch (sort.charAt(0)) {
         case '+':
            return new SortClause(fieldName, org.apache.solr.client.solrj.SolrQuery.ORDER.asc);
         case '-':
            return new SortClause(fieldName, org.apache.solr.client.solrj.SolrQuery.ORDER.desc);
         default:
            return null;
      }
   }
   
   static private final boolean isAllQuery(String queryText) {
      return (QUERY_ALL.equals(queryText) || QUERY_ALL_WITH_BOOST_DIRECTIVE.equals(queryText));
   }
   
   public SolrQuery(Context context) {
      this(context, false);
   }
   
   /**
    * An internal query (the engine's own work, such as listing the indexed documents) has no
    * permission, status, template or attribute filters.
    */
   public SolrQuery(Context context, boolean internal) {
      super(context, internal ? ActualMode.INTERNAL : ActualMode.NORMAL);
   }
   
   @Override
   public final SolrEngine getEngine() {
      return SolrEngine.get();
   }
   
   @Override
   public void setQuery(String query) {
      // Only the empty string becomes "*:*"; null is passed through unchanged.
      if (query != null && query.length() == 0) {
         // an empty query selects everything
         query = QUERY_ALL;
      }
      super.setQuery(query);
   }
   
   private final String getQueryForSolr() {
      String queryText = getQuery();
      
      // The check runs before the advanced-query branch, so advanced queries are checked too, and
      // rejected ones end the request with a user-facing message.
      if (isUnsupportedQuery(queryText)) {
         Debug.logImportantInfo("Suppressing Apache SOLR query (by " +
               (context == null? "unknown user" : context.getUser().getName()) + 
               ") that would have used the XML or SQL parser. See " +
               "CVE-2017-12629. (These queries can be enabled at your own risk " +
               "by setting solr_allow_dangerous_queries" +
               "=true in Traction.properties.)");
         
         throw new MessageException(i18n.core("error_message_extsearch_query_unsupported"));
      }
      
      // If this is an 'advanced query' where the AND versus
      // ORs and other elements were already set up as
      // in google style all or some or there are parenthesis
      // we should _not_ replace this things with the "safe
      // version"
      if (isAdvancedQuery()) {
         // leave the query text as-is
         return getQuery();
      }
      
      // This is a simple query. Modify it to boost the score
      // of highly-ranked items.
      return BOOST_QUERY_DIRECTIVE + getSimpleQueryTextForSolr();
   }
   
   /**
    * Rebuilds the simple query from its terms, each made literal by the engine's provider and
    * joined by spaces; with q.op=AND every term must match.
    */
   private final String getSimpleQueryTextForSolr() {
      String rawQueryText = getQuery();
      if (QUERY_ALL.equals(rawQueryText)) {
         return rawQueryText;
      }
      
      return FormUtil.join(getQueryTerms().stream().map(getEngine().getQueryHelper()::getSafeLiteralQueryText).iterator(), " ");
   }
   
   @SuppressWarnings("deprecation")
   @Override
   public org.apache.solr.client.solrj.SolrQuery createQuery(CJournalRequest jrequest) {
      // A non-internal query with no readable projects, neither full nor own-items read, is
      // rejected before any request is built.
      if (!isInternal()) {
         if (getFilterProjectsReadDrafts().isEmpty() && getFilterProjectsReadPublished().isEmpty()
               && getFilterProjectsReadOwn().isEmpty()) {
            throw new MessageException(i18n.core("extsearch_requires_read_permission_exception_message"));
         }
      }
      
      org.apache.solr.client.solrj.SolrQuery request = new org.apache.solr.client.solrj.SolrQuery();

      // This must come first, because isAllQuery below tests this same text to decide on
      // highlighting.
      String queryText = getQueryForSolr();
      request.setQuery(queryText);
      // Terms with no explicit operator must all match.
      request.set("q.op", "AND");
      request.setTimeAllowed(100000);

      // set facet fields
      applyFacetFields(request);

      // set facets
      applyFacetFilters(request);
      
      if (SearchEngineDebug.isDebugModeActiveForView(getEngine(), context)) {
         request.setFields("score", "*");
         request.setParam("debug", "results");
      } else {
         request.setFields(RESPONSE_INCLUDE_FIELDS_NORMAL);
      }
      
      // turn on highlighting for the body
      // but don't do it for *:*  queries
      if (isAllQuery(queryText)) {
         toggleHighlighting(request, false);
      } else {
         toggleHighlighting(request, true);
      }
      
      if (!isInternal()) {
         // Restrict the results to the projects the user may access
         // and read (drafts, all items, or only their own items): two separate filter queries,
         // so a result must pass both the access filter and the read filter.
         request.addFilterQuery(getAccessFilterQuery());
         request.addFilterQuery(getReadFilterQuery());
      }
      
      if (StringUtils.isNotBlank(types)) {
         List<String> typeList = new ArrayList<String>();
         NativeTypeConversion.string2list(types, typeList);
         
         String typeFilter = FormUtil.join(
               CollectionsUtil.convertingIterable(typeList, getFilterProvider("type")),
               " OR ");
         // The parentheses keep a multi-type OR as a single clause inside the filter; a single
         // type needs none.
         if (typeList.size() > 1) {
            // wrap it in parens
            request.addFilterQuery('(' + typeFilter + ')');
         } else {
            request.addFilterQuery(typeFilter);
         }
      }
      
      if (!isInternal()) {
         addStatusFilters(request);
         
         if (!includeTemplates()) {
            // exclude templates
            request.addFilterQuery("-(_template_b:true)");
         }
      }
      
      if (jrequest == null) {
         // load the first 1000, but this is
         // only a way of preventing an infinite
         // run if we built the search query wrong
         request.setRows(1000);
      } else {
         // Cap the number of rows at 1000 even for
         // requests asking for everything with paging.
         int offset = jrequest.getResultsOffset();
         int max = (jrequest.getMaxResults() - offset);
         
         // A negative offset leaves the start at Solr's default.
         if (offset >= 0) {
            request.setStart(offset);
         }
         
         if (max > 0 && max <= 1000) {
            request.setRows(max);
         } else {
            request.setRows(1000);
         }
      }
      
      if (!isInternal()) {
         applySolrAttributes(request);
      }
      
      Debug.extsearch.println("queryString:  ", query);
      Debug.extsearch.println("request:      ", request);
      
      return request;
   }
   
   protected void applyFacetFields(org.apache.solr.client.solrj.SolrQuery request) {
      // Internal queries without requested facets add no facet fields; all others ask for every
      // facet name requested.
      if (isInternal() && (facets == null)) {
         return;
      }
      
      Set<String> asSet = getRequestedFacetNames();
      String[] asArray = new String[asSet.size()];
      int i = 0;
      for (String rawFieldName : asSet) {
         asArray[i] = rawFieldName;
         ++i;
      }
      request.addFacetField(asArray);
   }
   
   protected void applyFacetFilters(org.apache.solr.client.solrj.SolrQuery request) {
      List<String> filters = new ArrayList<>();
      
      for (SearchFilter filter : getFilters()) {
         Iterator<String> filterTermIter =
               filter.getFilterTerms().stream().map(SearchFilterTerm::getEncoding).iterator();
         
         // ALL requires every term, NONE excludes results that match any of the terms, and
         // any other type needs just one term.
         switch (filter.getType()) {
            case ALL:
               filters.add("(" + FormUtil.join(filterTermIter, " AND ") + ')');
               break;
            
            case NONE:
               filters.add("NOT (" + FormUtil.join(filterTermIter, " OR ") + ')');
               break;
            
            default:
               filters.add("(" + FormUtil.join(filterTermIter, " OR ") + ')');
         }
      }
      
      // For example, a start date with no end gives "creationdate:[<start> TO *]", and the colons
      // in each formatted date are escaped (createDateRangeFilterEncoding).
      if ((start != null || end != null) && getFilter().indexOf("creationdate:") == -1) {
         // Add a creation date range filter unless the filter
         // already restricts the creation date.
         filters.add(createDateRangeFilterEncoding(start, end));
      }
      
      if (filters.isEmpty()) {
         return;
      }
      
      String[] asArray = new String[filters.size()];
      filters.toArray(asArray);
      request.addFilterQuery(asArray);
   }
   
   /**
    * With no attributes, only the standard sortby is applied, and the collapse, debug and field
    * options are skipped.
    */
   protected void applySolrAttributes(org.apache.solr.client.solrj.SolrQuery request) {
      if (attributes == null) {
         addSort(request, sortby);
         return;
      }
      
      // Duplicates are collapsed unless showDuplicates is set to true.
      if (!hasNonEmptyAttributeValue("showDuplicates") || !attr2boolean("showDuplicates")) {
         // By default, collapse duplicates by their signature.
         request.addFilterQuery("{!collapse field=__signature}");
      }

      if (hasNonEmptyAttributeValue("debug")) {
         request.setShowDebugInfo(attr2boolean("debug"));
      }

      if (hasNonEmptyAttributeValue("distrib")) {
         request.setDistrib(attr2boolean("distrib"));
      }
      
      // A free form 'sort' parameter is applied in addition to the standard sortby.

      attributes.foreachSplitValue("sort", new Consumer<String>() {
         @Override
         public final void accept(String value) {
            addSort(request, value);
         }
      });

      // An explicit sortby value takes priority over the sortby attribute; free-form "sort"
      // clauses are added earlier, so they sort first.
      if (StringUtils.isBlank(sortby)) {
         attributes.foreachSplitValue("sortby", new Consumer<String>() {
            @Override
            public final void accept(String value) {
               addSort(request, value);
            }
         });
      } else {
         addSort(request, sortby);
      }
      
      if (hasNonEmptyAttributeValue("highlight")) {
         toggleHighlighting(request, attr2boolean("highlight"));
      }
      
      // Replaces the field list set in createQuery; the LinkedHashSet drops repeated names but
      // keeps their order.
      if (hasNonEmptyAttributeValue("fields")) {
         Set<String> reqFields = new LinkedHashSet<>();
         attributes.foreachSplitValue("fields", new Consumer<String>() {
            public final void accept(String value) {
               reqFields.add(value);
            }
         });
         
         if (reqFields != null) {
            String[] reqFieldsArr = new String[reqFields.size()];
            reqFields.toArray(reqFieldsArr);
            request.setFields(reqFieldsArr);
         }
      }
   }

   protected final void addOtherUrlParameters(TractionUrl url) {
   }
   
   /**
    * The SDK's sort names become what createSortClause reads (+FIELD or -FIELD): newest and oldest
    * sort by creation date, rank is Solr's own relevance order (no sort clause). Any other value is
    * taken as Solr's.
    */
   @Override
   protected final String translateSortBy(String sortBy) {
      if (sortBy == null) {
         return null;
      }
      switch (sortBy) {
         case SORT_BY_CREATION_DATE_DESCENDING:
            return "-creationdate";
         case SORT_BY_CREATION_DATE_ASCENDING:
            return "+creationdate";
         case SORT_BY_RELEVANCE_RANK_DESCENDING:
         case SORT_PREFIX_DESC + SORT_BY_RELEVANCE_RANK_DESCENDING:
            return "";
         default:
            return sortBy;
      }
   }
   
   @Override
   protected void addStatusFilter(org.apache.solr.client.solrj.SolrQuery query, Status status, boolean include) {
      String filter = "";
      
      if (!include) {
         // exclude this status
         filter = "NOT ";
      }
      
      // Status filters are added one at a time, so several exclusions all apply together.
      filter += getFilter("status", status.getChar());
      
      query.addFilterQuery(filter);
   }
   
   @Override
   public final SolrQueryResult run(CJournalRequest jrequest) {
      // Any failure is kept in the result instead of thrown, and
      // rawResponse is null for that result.
      try {
         return new SolrQueryResult(jrequest.getContext(), this,
               getEngine().getSearchConnector().search(jrequest, this),
               null, jrequest.getSortOrder());
      }
      catch (Exception e) {
         return new SolrQueryResult(jrequest.getContext(), this, null, e, jrequest.getSortOrder());
      }
   }
   
   @Override
   protected final SearchQueryGetProperty getSearchQueryGetProperty() {
      return new SolrQueryGetProperty();
   }
   
   private final class SolrQueryGetProperty extends SearchQueryGetProperty {
      protected SolrQueryGetProperty() {
         super();
      }
      
      @Override
      protected final String getCustomProperty(String name) {
         return null;
      }
      
      @Override
      protected final Set<String> getCustomPropertyNames() {
         return Collections.emptySet();
      }
   }
   
   /**
    * Turning highlighting off sets only hl=false, so any hl.* parameters already set stay on the
    * request.
    */
   private final void toggleHighlighting(org.apache.solr.client.solrj.SolrQuery request, boolean active) {
      if (active) {
         request.setParam("hl", true);
         request.setParam("hl.fl", "text");
         request.setParam("hl.simple.pre", "<b>");
         request.setParam("hl.simple.post", "</b>");
         request.setParam("hl.fragsize", "200");
         request.setParam("hl.snippets", "3");
      } else {
         request.setParam("hl", false);
      }
   }
}
