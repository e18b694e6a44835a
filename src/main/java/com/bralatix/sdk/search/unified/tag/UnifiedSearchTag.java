/*
 * Runs a unified search when this tag's resource is loaded, and publishes the result iterator in
 * the scope as the current results. tryToLoadResource calls getResults. getResults resolves the
 * query text and sources from tag attributes, falling back to URL parameters, and adjusts a copy
 * of the current journal request for snippet size and paging. It then asks the engine for results
 * while a fast mode is held. The fast mode travels inside the wrapper returned as the loaded
 * resource, so closing that resource ends it. Configuration problems become setup failures and
 * other runtime exceptions become open failures.
 */
package com.bralatix.sdk.search.unified.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.UnifiedSearchResultIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.search.unified.SimpleUnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchEngine;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.ThreadLocalData;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * A tag that allows for unified search results to be
 * retrieved.
 * 
 */
public class UnifiedSearchTag extends ConditionalWithResourcesTag {

   /**
    * Scope variable that setCurrentQueryText fills with the query text, which may be null.
    */
   private static final String VAR_QUERY                    = "unified.search.query";

   private static final String ATTR_QUERY                   = "query";
   private static final String ATTR_RESULTS_PER_SOURCE      = "resultsPerSource";
   private static final String ATTR_SOURCES                 = "sources";
   private static final String ATTR_SNIPPET_SIZE            = "snippetSize";
   
   /**
    * Resolves one source name through the server's search factory; getSources applies it to each
    * comma-separated name.
    */
   public static final Function<String, UnifiedSearchSource<?>> SOURCENAME2SOURCE
      = new Function<String, UnifiedSearchSource<?>>() {
         @Override
         public UnifiedSearchSource<?> apply(String s) {
            return ServerConfiguration.getInstance().getSearchFactory()
                         .getUnifiedSearchSource(s);
         }
      };
   
   // ------------------------------------------------------------------------

   private static final class UnifiedSearchResultsWrapper implements AutoCloseable {
      private final UnifiedSearchResultIterator<?> results;
      /**
       * Not final so that close can clear it; a second close then finds null and does nothing.
       */
      private Resource fastMode;
      
      private UnifiedSearchResultsWrapper(UnifiedSearchResultIterator<?> results, Resource fastMode) {
         this.results = results;
         this.fastMode = fastMode;
      }
      
      @Override
      public final void close() {
         if (fastMode != null) {
            IOUtil.close(fastMode);
            fastMode = null;
         }
      }
      
      public final UnifiedSearchResultIterator<?> getIterator() {
         return results;
      }
      
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Get the current results
    * @param scope - the scope
    * @return the results
    */
   public static final UnifiedSearchResultIterator<?> getCurrentResults(Scope scope) {
      // Looks the iterator up by its class, matching how setCurrentResults stores it, rather than
      // by a variable name.
      return scope.getCurrent(UnifiedSearchResultIterator.class);
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Put the query text in the variable scope.
    * @param queryText - the unified search query string.
    */
   public static final void setCurrentQueryText(Scope scope, String queryText) {
      scope.setVariable(VAR_QUERY, queryText);
   }
   
   // ------------------------------------------------------------------------
   
   /**
    * Put the search results in the variable scope.
    * @param scope - the variable scope
    * @param results - the search results
    */
   public static final void setCurrentResults(Scope scope, UnifiedSearchResultIterator<?> results) {
      scope.setCurrent(UnifiedSearchResultIterator.class, results);
   }

   // ------------------------------------------------------------------------
   
   /**
    * Create the search tag
    * @param config - the tag configuration
    */
   public UnifiedSearchTag(Configuration config) {
      super(config);
   }

   // ------------------------------------------------------------------------
   
   // The search results are returned wrapped in a UnifiedSearchResultsWrapper,
   // so that the fast mode started for the search is closed along with the
   // resource.
   @Override
   public final Resource.LoadAttemptResult tryToLoadResource(Scope scope) {
      try {
         // The iterator is made current before the wrapper is returned, so it is in the scope by
         // the time the resource counts as loaded.
         UnifiedSearchResultsWrapper resultsWrapper = getResults(scope);
         setCurrentResults(scope, resultsWrapper.getIterator());
         return ResourceUtil.createSuccessfulResult(resultsWrapper);
      } catch (ConfigurationException e) {
         // Engine lookup failures rewrapped in getResults also land here as SETUP; any other
         // runtime failure is reported as OPEN.
         return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP, e);
      } catch (RuntimeException e) {
         return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN, TractionRuntimeException.fromException(e));
      }
   }

   private final UnifiedSearchResultsWrapper getResults(Scope scope) {
      // Can be null when neither the attribute nor the URL parameter is present; it is passed on
      // unchanged.
      String queryText = getQueryText(scope);
      
      // figure some values out to set up paging, etc.
      SequencedSet<UnifiedSearchSource<?>> sources = getSources(scope);
      // This choice decides both how the journal request is modified and whether a maximum is
      // computed for the query.
      boolean useChunking = QueryBuilder.useChunking(scope, Entries.getChunkSupportMode(this, scope, EnableFeatureMode.NO));
      
      // ok, now a journal request
      JournalRequest jreq = scope.getCurrentJournalRequest().copy();
      jreq.setRenderer("unifiedsearch");
      SnippetSize useSnippetSize = getSnippetSize(scope);
      // A null size comes from an absent attribute, "inherit" or "current", or an unrecognised
      // name; in each case the request keeps its existing default.
      if (useSnippetSize != null) {
         jreq.setDefaultSnippetSize(useSnippetSize);
      }
      int useMax; 
      // In chunked mode the adjusted request also becomes the context default, and -1 is passed as
      // the query maximum.
      if (useChunking) {
         QueryBuilder.modifyJournalRequestForChunking(scope, jreq);
         scope.getContext().setDefaultJournalRequest(jreq);
         useMax = -1;
      } else {
         // Without chunking, the same maximum limits both the journal request and the search
         // query.
         useMax = getMax(scope, sources.size());
         QueryBuilder.modifyJournalRequestForNoChunking(jreq, -1, useMax);
      }
      // Installed before the scope change and the search, so the search runs against the adjusted
      // request.
      scope.setCurrentJournalRequest(jreq);
      
      setCurrentQueryText(scope, queryText);

      // The scope change is closed when this block exits, on success or failure; the fast mode is
      // not, because the wrapper takes it over.
      try (Resource scopeChange = changeCurrentScope(scope)) {
         UnifiedSearchEngine engine = null;
         try {
            engine = ServerConfiguration.getInstance().getSearchFactory().getUnifiedSearchEngine();
         } catch (ConfigurationException e) {
            throw e; // just rethrow!
         } catch (RuntimeException e) {
            // Wrapping other lookup failures makes tryToLoadResource report them as SETUP rather
            // than OPEN.
            throw new ConfigurationException(e);
         }
         Resource fastMode = ThreadLocalData.startFastMode();
         try {
            return new UnifiedSearchResultsWrapper(engine.find(getQuery(scope, sources, queryText, useMax)), fastMode);
         } catch (RuntimeException e) {
            fastMode.close();
            throw e;
         }
      }
   }

   /**
    * The tag attribute wins; the "query" URL parameter is read only when the attribute is null.
    */
   protected String getQueryText(Scope scope) {
      String query = getAttributeValue(ATTR_QUERY, scope);
      if (query == null)
         query = scope.getContext().getUrl().getParameter("query");
      return query;
   }
   
   /**
    * A positive "max" attribute wins outright. Otherwise resultsPerSource, which defaults to 2 and
    * is reset to 2 when not positive, is multiplied by the source count, counted as at least 1.
    * For example, 3 per source with 3 sources gives 9, with no sources gives 3, and 0 per source
    * with 4 sources gives 8.
    */
   protected int getMax(Scope scope, int sourceCount) {
      int max = getIntAttributeValue("max", scope, -1);
      if (max > 0)
         return max;
      
      int resultsPerSource = getIntAttributeValue(ATTR_RESULTS_PER_SOURCE, scope , 2);
      if (resultsPerSource <= 0)
         resultsPerSource = 2;
      
      return resultsPerSource * Math.max(1, sourceCount);
   }
   
   protected SequencedSet<UnifiedSearchSource<?>> getSources(Scope scope) {
      // The linked set keeps the order in which names are listed and drops a source that resolves
      // twice.
      SequencedSet<UnifiedSearchSource<?>> sources = new LinkedHashSet<>();
      NativeTypeConversion.stringToList(getAttributeValue(ATTR_SOURCES, scope, null), sources, false, SOURCENAME2SOURCE, ",");
      // The "sources" URL parameter is consulted only when the attribute produced no sources, so
      // the result can still be empty.
      if (sources.isEmpty())
         NativeTypeConversion.stringToList(scope.getContext().getUrl().getParameter("sources"), sources, false, SOURCENAME2SOURCE, ",");
      return sources;
   }
   
   protected SnippetSize getSnippetSize(Scope scope) {
      String snippetSizeStr = getAttributeValue(ATTR_SNIPPET_SIZE, scope);
      // lowerCase passes null through, which the null case matches. The named cases ignore letter
      // case, so "Preferred" selects the user's preference. The default branch passes the original
      // string and falls back to null when it names no standard size.
      return switch(StringUtils.lowerCase(snippetSizeStr)) {
      case null -> null;
      case "preferred" -> scope.getContext().getUser().getUserPreferences(scope.getContext()).getSnippetSize();
      case "inherit", "current" -> null; // the default already comes from the current request
      default -> ObjectsUtil.enumFromString(StandardSnippetSize.class, snippetSizeStr, null);
      };
   }

   private final UnifiedSearchQuery getQuery(
      Scope scope, SequencedSet<UnifiedSearchSource<?>> sources, String queryText, int maxResults)
   {
      // All tag attributes are also handed to the query as properties, together with the context,
      // text, sources and maximum.
      return new SimpleUnifiedSearchQuery(
         scope.getContext(), 
         queryText, 
         sources, 
         maxResults, 
         getAttributesAsGetProperty(scope), 
         null, 
         null, 
         null);
   }
   
}
