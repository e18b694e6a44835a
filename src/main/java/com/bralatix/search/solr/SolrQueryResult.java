/*
 * Wraps a Solr QueryResponse, or the exception raised in its place, as an SDK query result.
 * Counts, offset, timings, raw properties, spelling suggestions and facets are all read from that
 * response, and each accessor returns an empty, zero or null value when the response is null.
 * Facets go through nested types: each facet field with values becomes a facet result, whose
 * bucket iterator skips buckets with zero hits or no display name, and each bucket builds a
 * cleaned filter and a filtered-search URL from itself. Failures become SolrSearchException, with
 * a friendliness flag and an HTTP status taken from the wrapped exception when it provides them.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasResponseCode;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.search.AbstractQueryResult;
import com.bralatix.sdk.search.Facet;
import com.bralatix.sdk.search.FacetBucket;
import com.bralatix.sdk.search.SearchFailedException;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;
import org.apache.solr.common.SolrDocument;

public final class SolrQueryResult extends AbstractQueryResult<org.apache.solr.client.solrj.SolrQuery, QueryResponse, SolrDocument> {
   
   private final class SolrQueryResultGetProperty extends QueryResultGetProperty {
      private SolrQueryResultGetProperty() {
         super();
      }
      
      /**
       * Property names are the top-level keys of the raw Solr response, kept in response order by
       * the LinkedHashSet.
       */
      @Override
      public final Set<String> getResultPropertyNames() {
         if (rawResponse == null) {
            return Collections.<String> emptySet();
         }
         
         @SuppressWarnings("deprecation")
         Iterator<Map.Entry<String, Object>> iter = rawResponse.getResponse().iterator();
         Set<String> ret = new LinkedHashSet<>();
         while (iter.hasNext()) {
            ret.add(iter.next().getKey());
         }
         
         return ret;
      }
      
      /**
       * These three names are the cases getTimingValueMs handles; any other name would read as 0.
       */
      @Override
      protected final Set<String> getTimingPropertyNames() {
         return new LinkedHashSet<>(Arrays.asList("query", "search", "total"));
      }
   }
   
   /**
    * Solr gives no per-value scores for facets, so all three score getters return -1.
    */
   private final class SolrFacetResult extends AbstractFacetResult<FacetField> {
      private SolrFacetResult(FacetField rawFacet) {
         super(rawFacet);
      }
      
      @Override
      public final Facet getFacet() {
         return SolrEngine.get().getOrCreateFacet(rawFacet);
      }
      
      @Override
      public final long getHitCount() {
         // SolrJ's getValueCount is the number of values (buckets) in the facet field, not a
         // number of matching documents.
         return rawFacet.getValueCount();
      }
      
      @Override
      public final int getMaxScore() {
         return -1;
      }
      
      @Override
      public final int getMinScore() {
         return -1;
      }
      
      @Override
      public final double getMeanScore() {
         return -1d; // There are no individual (Lucene-style) scores for facet values
      }
      
      /**
       * Each call builds a new iterator from the first bucket, so the hasNext probe in
       * getAllFacetResults consumes nothing that later callers see.
       */
      @Override
      public final SolrFacetBucketIterator getBuckets() {
         return new SolrFacetBucketIterator(rawFacet.getValues());
      }
   }
   
   /**
    * Works one bucket ahead: next always holds the bucket to be returned, so hasNext is just a
    * null check and next() hands it out and looks for the following one.
    */
   private final class SolrFacetBucketIterator implements Iterator<FacetBucket> {
      private final List<FacetField.Count> wrapped;
      private Iterator<FacetField.Count> iter;
      private FacetBucket next;
      
      private SolrFacetBucketIterator(List<FacetField.Count> wrapped) {
         this.wrapped = wrapped;
         reset();
      }
      
      private final void reset() {
         iter = wrapped.iterator();
         next = findNext();
      }
      
      /**
       * Example: buckets ["a" count 0, "b" count 5 with no display name, "c" count 3] yield only
       * "c"; null means the wrapped list is used up.
       */
      private final FacetBucket findNext() {
         while (iter.hasNext()) {
            FacetField.Count candidate = iter.next();
            if (candidate.getCount() == 0) {
               continue;
            }
            
            String displayName = getFacetBucketDisplayName(candidate);
            // Buckets without a display name are skipped.
            if (displayName != null) {
               return new SolrFacetBucket(candidate, displayName);
            }
         }
         
         return null;
      }
      
      @Override
      public final FacetBucket next() {
         // Once the look-ahead is exhausted, this follows the Iterator contract by throwing.
         if (next == null) {
            throw new NoSuchElementException();
         }
         
         FacetBucket ret = next;
         next = findNext();
         return ret;
      }
      
      @Override
      public final boolean hasNext() {
         if (next == null) {
            return false;
         }
         else {
            return true;
         }
      }
      
      /**
       * The buckets are read-only views of the Solr response.
       */
      @Override
      public final void remove() {
         throw new UnsupportedOperationException();
      }
   }
   
   /**
    * Group 1 is the field part through a colon; group 2 is a value with no quotes that contains a
    * backslash-escaped space.
    */
   private static final Pattern FILTER_VALUE_WITH_UNQUOTED_VALUE_AND_ESCAPED_SPACE =
      Pattern.compile("(.+:)([^\"]+\\\\ [^\"]+)");
   
   private final class SolrFacetBucket implements FacetBucket {
      private final FacetField.Count bucket;
      private final String displayName;
      
      private SolrFacetBucket(FacetField.Count bucket, String displayName) {
         this.bucket = bucket;
         this.displayName = displayName;
      }
      
      @Override
      public final String getName() {
         return bucket.getName();
      }
      
      @Override
      public final String getDisplayName() {
         return displayName;
      }
      
      @Override
      public final long getHitCount() {
         return bucket.getCount();
      }
      
      @Override
      public final String getRawFilter() {
         // The bucket's own Solr filter query, for example field:value, reworked by getCleanFilter
         // when it holds escaped spaces.
         return getCleanFilter(bucket.getAsFilterQuery());
      }
      
      @Override
      public final CTractionUrl getUrlForFilteredSearch(TractionUrlGenerator urlgen) {
         TractionUrl url = urlgen.getUrl(SolrQueryResult.this.context).copy();
         // Puts this bucket's cleaned filter into the URL, so a search through it is restricted to
         // the bucket.
         url.setParameter("filter", getRawFilter());
         return url;
      }
      
      /**
       * Example: tag:foo\ bar matches with group 1 "tag:" and group 2 "foo\ bar", and becomes
       * tag:"foo bar"; already-quoted values fail the match and are returned unchanged.
       */
      private final String getCleanFilter(String bucketQueryFilter) {
         if (StringUtils.isBlank(bucketQueryFilter) || bucketQueryFilter.indexOf(' ') == -1) {
            return bucketQueryFilter;
         }
         
         // If we have a filter value with an escaped space but an _unquoted_ value,
         // quote the value and remove the unnecessary escaping.
         Matcher m = FILTER_VALUE_WITH_UNQUOTED_VALUE_AND_ESCAPED_SPACE.matcher(bucketQueryFilter);
         if (m.matches()) {
            // Quote the value and unescape its spaces:
            return m.group(1) + '"' + m.group(2).replaceAll("\\\\ ", " ") + '"';
         }
         
         return bucketQueryFilter;
      }
   }
   
   public SolrQueryResult(Context context, SolrQuery query, QueryResponse response, Exception e, int sdkSortOrder) {
      super(context, query, response, e, sdkSortOrder);
   }
   
   @Override
   public final SolrSearchResultIterator getSearchResultIterator() {
      // A failed search yields null here, not an empty iterator, so callers must check.
      if (rawResponse == null) {
         return null;
      }
      
      return SolrSearchResultIterator.createInstance(context, this);
   }
   
   @Override
   public final long getCount() {
      if (rawResponse == null) {
         return 0L;
      }
      // numFound counts every match, not only the rows in this page.
      return rawResponse.getResults().getNumFound();
   }
   
   @Override
   public final long getOffset() {
      if (rawResponse == null) {
         return 0L;
      }
      // Solr's start echoes the offset the request was built with.
      return rawResponse.getResults().getStart();
   }
   
   @Override
   public final long getTotalTimeMs() {
      if (rawResponse == null) {
         return 0L;
      }
      // Elapsed time is measured by the SolrJ client around the request, unlike QTime, which Solr
      // reports itself.
      return rawResponse.getElapsedTime();
   }
   
   @Override
   public final boolean isRelaxed() {
      return false;
   }
   
   @Override
   protected final Object getRawProperty(String name) {
      if (rawResponse == null) {
         return null;
      }
      
      // Reads the raw top-level response entry; an unknown name gives null.
      @SuppressWarnings("deprecation")
      Object ret = rawResponse.getResponse().get(name);
      return ret;
   }
   
   @Override
   protected final SearchFailedException searchFailedExceptionFromException(Exception wrapped) {
      // An exception that says it should not be reported is shown as friendly; without a response
      // code the status is -1, which SolrSearchException replaces with its superclass's status.
      boolean friendly;
      int httpResponseCode;
      if (wrapped instanceof HasResponseCode) {
         HasResponseCode hasResponseCode = (HasResponseCode) wrapped;
         friendly = !hasResponseCode.shouldBeReported();
         httpResponseCode = hasResponseCode.getHttpResponseStatusCode(); 
      }
      else {
         friendly = false;
         httpResponseCode = -1;
      }
      
      return new SolrSearchException(wrapped.getMessage(), wrapped, friendly, httpResponseCode);
   }
   
   @Override
   protected final QueryResultGetProperty createQueryResultGetProperty() {
      return new SolrQueryResultGetProperty();
   }
   
   @Override
   protected final long getTimingValueMs(String name) {
      // "query" and "search" both report Solr's own QTime; "total" is the elapsed time from
      // getTotalTimeMs.
      switch (name) {
         case "query":
         case "search":
            if (rawResponse == null) {
               return 0L;
            }
            return rawResponse.getQTime();
         
         case "total":
            return getTotalTimeMs();
         
         default:
            return 0L;
      }
   }
   
   /**
    * The alternatives for every suggested term are flattened into one list in Solr's order, empty
    * when the response has no spellcheck section.
    */
   @Override
   public final List<String> getAlternativeQuerySuggestions() {
      if (rawResponse == null) {
         return Collections.emptyList();
      }
      
      SpellCheckResponse spellCheck = rawResponse.getSpellCheckResponse();
      if (spellCheck == null) {
         return Collections.emptyList();
      }
      
      Iterator<SpellCheckResponse.Suggestion> suggestions = spellCheck.getSuggestions().iterator();
      List<String> ret = new ArrayList<String>();
      while (suggestions.hasNext()) {
         ret.addAll(suggestions.next().getAlternatives());
      }
      
      return ret;
   }

   
   /**
    * Only facets that have at least one non-zero bucket with a display name are returned.
    */
   public final List<SolrFacetResult> getAllFacetResults() {
      if (rawResponse == null) {
         return Collections.<SolrFacetResult>emptyList();
      }
      
      List<FacetField> facets = rawResponse.getFacetFields();
      if (CollectionsUtil.isNullOrEmpty(facets)) {
         return Collections.<SolrFacetResult>emptyList();
      }
      
      List<SolrFacetResult> ret = new ArrayList<>();
      for (FacetField rawFacet : facets) {
         // Facets without values are skipped before the bucket iterator is built at all.
         if (rawFacet.getValueCount() == 0 || CollectionsUtil.isNullOrEmpty(rawFacet.getValues())) {
            continue;
         }
         
         SolrFacetResult fr = new SolrFacetResult(rawFacet);
         if (fr.getBuckets().hasNext()) {
            // The facet has at least one bucket with non-zero matches.
            ret.add(fr);
         }
      }
      
      return ret;
   }
   
   /**
    * The engine maps the facet field name and bucket value to a display name; a null answer makes
    * findNext skip the bucket.
    */
   private final String getFacetBucketDisplayName(FacetField.Count bucket) {
      return SolrEngine.get().getFacetBucketDisplayName(context,
            bucket.getFacetField().getName(), bucket.getName());
   }
}
