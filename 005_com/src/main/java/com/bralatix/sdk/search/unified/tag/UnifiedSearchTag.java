package com.bralatix.sdk.search.unified.tag;

import com.bralatix.sdk.ConfigurationException;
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
import com.bralatix.sdk.search.unified.UnifiedSearchIndex;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.ThreadLocalData;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Outer tag for unified search. Handles getting and setting the appropriate
 * query builders for the "full chunking" and "no chunking" behaviors so
 * that it appears the chunk navigation behaves normally (even though
 * it doesn't actually use real queries).
 * 
 * [SDLTagDoc]
 * <TITLE>Unified Search</TITLE>
 * <BODY>
 * The function of this tag is to add Unified Search functionality
 * by default in a manner consistent with the SDK.
 * <FRAGMENT>
 * <PARAM NAME="query">A query string.  If not specified, the "query"
 * URL parameter is used.</PARAM>
 * <PARAM NAME="sources">A comma separated list of source names.  If no
 * source names are specified, the "sources" URL parameter is used.</PARAM>
 * <PARAM NAME="max">The maximum number of results to return.  If not
 * specified or not positive, resultsPerSource is used instead.</PARAM>
 * <PARAM NAME="{resultsPerSource}">The number of results to return per
 * source. The default value is 2.</PARAM>
 * <PARAM NAME="{snippetSize}">The size of the snippet properties used to
 * title/describe the search hit.  These may be "small", "medium",
 * "large", "preferred", "inherit" or "current".  "preferred" uses the size
 * saved in the accounts UI preferences and "inherit" respects the
 * setting sent to the current view.</PARAM>
 * </FRAGMENT>           
 * <GROUP>Search</GROUP>
 * [/SDLTagDoc]
 * 
 * 
 */
public class UnifiedSearchTag extends ConditionalWithResourcesTag {

    private static final String VAR_RESULTS = "current.UnifiedSearchResults";
    private static final String VAR_QUERY = "unified.search.query";

    private static final String ATTR_QUERY = "query";
    private static final String ATTR_RESULTS_PER_SOURCE = "resultsPerSource";
    private static final String ATTR_SOURCES = "sources";
    private static final String ATTR_SNIPPET_SIZE = "snippetSize";

    public static final UnifiedSearchResultIterator<?> getCurrentResults(Scope scope) {
        return scope.getVariable(VAR_RESULTS, UnifiedSearchResultIterator.class);
    }

    public static final void setCurrentQueryText(Scope scope, String queryText) {
        scope.setVariable(VAR_QUERY, queryText);
    }

    public static final void setCurrentResults(Scope scope, UnifiedSearchResultIterator<?> results) {
        scope.setVariable(VAR_RESULTS, results);
    }

    public static final Function<String, UnifiedSearchSource<?>> SOURCENAME2SOURCE =
            new Function<String, UnifiedSearchSource<?>>() {
                @Override
                public UnifiedSearchSource<?> apply(String val) {
                    return ServerConfiguration.getInstance().getSearchFactory().getUnifiedSearchSource(val);
                }
            };

    /**
     * Keeps the iterator together with the fast-mode resource so both live as long as the loaded
     * resource; closing it ends fast mode once and later closes do nothing.
     */
    private static final class UnifiedSearchResultsWrapper implements AutoCloseable {

        private final UnifiedSearchResultIterator<?> results;
        private Resource fastMode;

        private UnifiedSearchResultsWrapper(UnifiedSearchResultIterator<?> results,
                Resource fastMode) {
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

    /**
     * Configuration errors become SETUP failures and any other runtime error becomes an OPEN
     * failure, so the tag's error handling can tell the two apart.
     */
    @Override
    public final Resource.LoadAttemptResult tryToLoadResource(Scope scope) {
        try {
            UnifiedSearchResultsWrapper resultsWrapper = getResults(scope);
            // Stored in the scope so a nested UnifiedSearchResults tag can find it through
            // getCurrentResults.
            setCurrentResults(scope, resultsWrapper.getIterator());
            return ResourceUtil.createSuccessfulResult(resultsWrapper);
        } catch (ConfigurationException e) {
            return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP, e);
        } catch (RuntimeException e) {
            return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN,
                    TractionRuntimeException.fromException(e));
        }
    }

    @SuppressWarnings("resource")
    private final UnifiedSearchResultsWrapper getResults(Scope scope) {
        String queryText = getQueryText(scope);
        Set<UnifiedSearchSource<?>> sources = getSources(scope);
        boolean supportsChunking = Entries.supportschunking(this, scope);

        // Works on a copy so the renderer, snippet size and chunk limits change only this search
        // and not the caller's journal request.
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        jreq.setRenderer("unifiedsearch");
        SnippetSize useSnippetSize = getSnippetSize(scope);
        if (useSnippetSize != null) {
            jreq.setDefaultSnippetSize(useSnippetSize);
        }

        // use the current JR to create a new JR to be used (default) for
        // this search
        int useMax; // -1 when chunking
        // With chunking the request's own offset and max drive paging, and the query gets -1 as
        // its limit; without chunking the limit comes from the attributes.
        if (supportsChunking) {
            QueryBuilder.modifyJournalRequestForChunking(scope, jreq);
            scope.getContext().setDefaultJournalRequest(jreq);
            useMax = -1;
        } else {
            useMax = getMax(scope, sources.size());
            QueryBuilder.modifyJournalRequestForNoChunking(jreq,
                    -1, useMax);
        }

        // this next part is important when using this tag to configure
        // the unified-open-search-result entry control.
        scope.setCurrentJournalRequest(jreq);
        setCurrentQueryText(scope, queryText);
        /*
         * A unified search is actually a service that returns a set of hits. It
         * does not return a meta-data snapshot of the repository so we have to
         * try to distribute the results over the repositories. We do this by
         * configuring both chunking and no-chunking to use the same numbers,
         * which is the max parameter. For no chunking this is easy; for
         * chunking we need to change the max-results of the query to be
         * similar... but only for this search. So we need to change the
         * JournalRequest that will be used by finds but create the
         * UnifiedSearchResultsIterator using the current JR (in order to use
         * the same view state if the source supports it).
         * 
         * Also, it's not really up to us to determine if the source supports
         * view state (or, ultimately, chunking of any sort) --- the source
         * provides the results any way it wants. Access now is via the source
         * itself.
         */
        Resource fastMode;
        UnifiedSearchResultIterator<?> results;
        try (Resource scopeChange = changeCurrentScope(scope)) {
            UnifiedSearchIndex index;
            // Any runtime failure while getting the index is wrapped as a ConfigurationException
            // so tryToLoadResource reports it as a setup error.
            try {
                index =
                        ServerConfiguration.getInstance().getSearchFactory().getUnifiedSearchIndex();
            } catch (ConfigurationException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new ConfigurationException(e);
            }
            // we don't want per-result cache seeding or verification
            fastMode = ThreadLocalData.startFastMode();
            try {
                results = index.find(getQuery(scope, sources, queryText, useMax));
            } catch (RuntimeException e) {
                fastMode.close();
                throw e;
            }
        }
        return new UnifiedSearchResultsWrapper(results, fastMode);
    }

    /**
     * The attribute takes precedence over the "query" URL parameter, and the result is null if
     * neither is given.
     */
    protected String getQueryText(Scope scope) {
        String query = getAttributeValue(ATTR_QUERY, scope, null);
        if (query == null) {
            query = scope.getContext().getUrl().getParameter(ATTR_QUERY);
        }
        return (query);
    }

    /**
     * A positive "max" wins; otherwise resultsPerSource, falling back to 2 if missing or not
     * positive, times the source count with at least 1. For example 3 sources with the default
     * give 6, and no sources give 2.
     */
    protected int getMax(Scope scope, int sourceCount) {
        int max =
                NativeTypeConversion.stringToInt(
                        getAttributeValue("max", scope, null), -1);
        if (max > 0) {
            return (max);
        }
        int resultsPerSource =
                NativeTypeConversion.stringToInt(
                        getAttributeValue(ATTR_RESULTS_PER_SOURCE, scope, null), 2);
        if (resultsPerSource <= 0)
            resultsPerSource = 2;
        return resultsPerSource * Math.max(1, sourceCount);
    }

    /**
     * The LinkedHashSet keeps the listed order and drops duplicate sources. The URL parameter is
     * used only when the attribute yields no sources.
     */
    protected Set<UnifiedSearchSource<?>> getSources(Scope scope) {
        Set<UnifiedSearchSource<?>> sources = new LinkedHashSet<UnifiedSearchSource<?>>();
        NativeTypeConversion.stringToList(
                getAttributeValue(ATTR_SOURCES, scope, null),
                sources, false, SOURCENAME2SOURCE, ",");
        if (sources.isEmpty()) {
            NativeTypeConversion.stringToList(
                    scope.getContext().getUrl().getParameter(ATTR_SOURCES),
                    sources, false, SOURCENAME2SOURCE, ",");
        }
        return sources;
    }

    /**
     * Null leaves the request's current snippet size unchanged; this is what "inherit", "current"
     * and a missing attribute do.
     */
    @SuppressWarnings("incomplete-switch")
    protected SnippetSize getSnippetSize(Scope scope) {
        String snippetSizeStr = getAttributeValue(ATTR_SNIPPET_SIZE, scope);
        if (snippetSizeStr == null) {
            return null;
        }
        switch (StringUtils.lowerCase(snippetSizeStr)) {
        case "preferred":
            return scope.getContext().getUser().getUserPreferences(scope.getContext()).getSnippetSize();
        case "inherit":
        case "current":
            return null;
        }
        // Any other value is matched against StandardSnippetSize, and an unrecognised name gives
        // null, which also keeps the current size.
        return ObjectsUtil.enumFromString(StandardSnippetSize.class, snippetSizeStr, null);
    }

    private final UnifiedSearchQuery getQuery(Scope scope,
            Set<UnifiedSearchSource<?>> sources,
            String queryText, int maxResults) {
        return (new SimpleUnifiedSearchQuery(scope.getContext(), queryText,
                sources, maxResults,
                getAttributesAsGetProperty(scope), 
                null,
                null,
                null));
    }
}
