/*
 * A loop tag that walks a unified search result iterator and runs its body once per result. Before
 * each pass it writes into a child scope the result, its source, link URL, hit score and hit
 * property, new-window settings and GWT action settings. It also sets a separator flag that is
 * true whenever the source differs from the previous result's source. eval picks a loop maximum
 * and leaves the stopping decision to shouldContinueLoop, then calls evalNones. The static setters
 * and getters let other code set or read the same scope variables.
 */
package com.bralatix.sdk.search.unified.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.UnifiedSearchResultIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Iterator over the unified search results. Also provides
 * access to information on what result source is currently being
 * looked at as well as how much data is left for the result source.
 * 
 * 
 */
public class UnifiedSearchResults extends LoopTag {

    /**
     * Holds the current result's source. It also serves as the previous source when the next
     * result is compared against it.
     */
    private static final String VAR_SOURCE = "current.UnifiedSearchSource";
    private static final String VAR_RESULT = "current.UnifiedSearchResult";
    private static final String VAR_RESULT_URL = "unified.search.result.url";
    private static final String VAR_RESULT_USE_NEW_WINDOW =
            "unified.search.result.usenewwindow";
    private static final String VAR_RESULT_WINDOW_NAME =
            "unified.search.result.windowname";
    private static final String VAR_RESULT_WINDOW_FEATURES =
            "unified.search.result.windowfeatures";
    private static final String VAR_RESULT_WINDOW_WIDTH =
            "unified.search.result.windowwidth";
    private static final String VAR_RESULT_WINDOW_HEIGHT =
            "unified.search.result.windowheight";
    private static final String VAR_RESULT_USE_GWT_ACTION =
            "unified.search.result.usegwtaction";
    private static final String VAR_RESULT_GWT_ACTION_REGION_TOKEN =
            "unified.search.result.gwtactionregiontoken";
    private static final String VAR_RESULT_GWT_ACTION_PROPERTY_NAMES =
            "unified.search.result.gwtactionkey";
    private static final String VAR_RESULT_SOURCE_NAME =
            "unified.search.result.source.name";
    private static final String VAR_RESULT_SOURCE_DISPLAY_NAME =
            "unified.search.result.source.displayname";
    private static final String VAR_RESULT_SOURCE_MAXED =
            "unified.search.result.source.maxed";
    /**
     * True on the first result of each new source and false while consecutive results share a
     * source.
     */
    private static final String VAR_RESULT_SEPARATOR =
            "unified.search.result.separator";
    private static final String VAR_RESULT_HIT_SCORE =
            "unified.search.result.score";
    private static final String VAR_RESULT_HIT_PROPERTY_NAME =
            "unified.search.result.property.name";
    private static final String VAR_RESULT_HIT_PROPERTY_DISPLAY_NAME =
            "unified.search.result.property.displayname";
    private static final String VAR_RESULT_HIT_PROPERTY_VALUE =
            "unified.search.result.property.value";

    /**
     * Calls results.next(), so the caller must already have seen hasNext() return true. The source
     * is written first because setCurrentSourceAndSeparator must read the previous source before
     * overwriting it.
     */
    private static final void setCurrent(Scope scope,
            UnifiedSearchResultIterator<?> results) {
        UnifiedSearchResult<?> result = results.next();
        UnifiedSearchSource<?> source = result.getSource();
        setCurrentSourceAndSeparator(scope, source);
        setCurrentResult(scope, result);
        // Queried after next(), so the flag reflects the iterator's state once this result has
        // been taken.
        scope.setVariable(VAR_RESULT_SOURCE_MAXED,
                results.lastResultSourceHadMoreResults());
    }

    public static final void setCurrentResult(Scope scope, UnifiedSearchResult<?> result) {
        scope.setVariable(VAR_RESULT, result);
        // Lets the result add its own entries to the scope before the shared variables below are
        // written.
        result.modifyScope(scope);
        scope.setVariable(VAR_RESULT_URL,
                result.getUrl(scope.getContext(), scope.getCurrentUrlGenerator()));
        ScoredHit hit = result.getScoredHit();
        // The score is stored as text through String.valueOf, not as a number.
        scope.setVariable(VAR_RESULT_HIT_SCORE, String.valueOf(hit.getScore()));
        scope.setVariable(VAR_RESULT_HIT_PROPERTY_NAME, hit.getHitPropertyName());
        scope.setVariable(VAR_RESULT_HIT_PROPERTY_DISPLAY_NAME, hit.getHitPropertyDisplayName());
        scope.setVariable(VAR_RESULT_HIT_PROPERTY_VALUE, hit.getHitPropertyValue());
        String windowName = result.getWindowName(scope.getContext());
        // With no window name the link opens in place. The four window properties are removed so
        // values left by an earlier result do not carry over to this one.
        if (windowName == null) {
            scope.putBooleanProperty(VAR_RESULT_USE_NEW_WINDOW, false);
            scope.removeProperty(VAR_RESULT_WINDOW_NAME);
            scope.removeProperty(VAR_RESULT_WINDOW_FEATURES);
            scope.removeProperty(VAR_RESULT_WINDOW_WIDTH);
            scope.removeProperty(VAR_RESULT_WINDOW_HEIGHT);
        } else {
            scope.putBooleanProperty(VAR_RESULT_USE_NEW_WINDOW, true);
            scope.setVariable(VAR_RESULT_WINDOW_NAME, windowName);
            // "_blank" gets empty features and zero width and height. Any other name takes its
            // features and size from the result.
            if ("_blank".equals(windowName)) {
                scope.setVariable(VAR_RESULT_WINDOW_FEATURES, "");
                scope.putIntProperty(VAR_RESULT_WINDOW_WIDTH, 0);
                scope.putIntProperty(VAR_RESULT_WINDOW_HEIGHT, 0);
            } else {
                scope.setVariable(VAR_RESULT_WINDOW_FEATURES, result.getWindowFeatures(scope.getContext()));
                scope.putIntProperty(VAR_RESULT_WINDOW_WIDTH, result.getWindowWidth(scope.getContext()));
                scope.putIntProperty(VAR_RESULT_WINDOW_HEIGHT, result.getWindowHeight(scope.getContext()));
            }
        }
        String actionRegionTokenEncoding = result.getGwtActionRegionTokenEncoding();
        // Same pattern as the window settings: a null encoding clears the token so a previous
        // result's token does not remain.
        if (actionRegionTokenEncoding == null) {
            scope.putBooleanProperty(VAR_RESULT_USE_GWT_ACTION, false);
            scope.removeProperty(VAR_RESULT_GWT_ACTION_REGION_TOKEN);
        } else {
            scope.putBooleanProperty(VAR_RESULT_USE_GWT_ACTION, true);
            scope.setVariable(VAR_RESULT_GWT_ACTION_REGION_TOKEN,
                    actionRegionTokenEncoding);
        }
    }

    /**
     * Returns whatever scope.getVariable yields when no result has been set yet.
     */
    public static final UnifiedSearchResult<?> getCurrentResult(Scope scope) {
        return scope.getVariable(VAR_RESULT, UnifiedSearchResult.class);
    }

    public static final UnifiedSearchSource<?> getCurrentSource(Scope scope) {
        return scope.getVariable(VAR_SOURCE, UnifiedSearchSource.class);
    }

    private static final void setCurrentSourceAndSeparator(Scope scope,
            UnifiedSearchSource<?> source) {
        UnifiedSearchSource<?> lastSource = getCurrentSource(scope);
        // For results from sources A, A, B the flag is true, false, true. The first result always
        // shows a separator because no source is stored yet.
        if ((lastSource != null) && lastSource.equals(source)) {
            // don't show separator
            SimpleProperties.saveBoolean(scope, VAR_RESULT_SEPARATOR, false);
        } else {
            // show separator
            SimpleProperties.saveBoolean(scope, VAR_RESULT_SEPARATOR, true);
        }
        scope.setVariable(VAR_SOURCE, source);
        scope.setVariable(VAR_RESULT_SOURCE_NAME, source.getName());
        scope.setVariable(VAR_RESULT_SOURCE_DISPLAY_NAME, source.getDisplayName());
    }

    @Override
    public final void eval(Scope parentScope, PrintWriter out) throws IOException {
        // Incremented before the continue check, so it also counts the result that stopped the
        // loop.
        int loopcounter = 0;
        Scope scope = parentScope.create(this);
        UnifiedSearchResultIterator<?> results = getResults(parentScope);

        TractionView view = scope.getContext().getTractionView();
        CJournalRequest jrequest = view.getMainJournalRequest();
        boolean supportsChunking = Entries.supportschunking(this, scope);

        // we need a max
        int max;
        // With maxResults 50 and offset 20 the loop may run 30 times.
        if (supportsChunking) {
            max =
                    jrequest.getMaxResults() -
                            jrequest.getResultsOffset();
        } else if (results != null) {
            // The skip attribute is applied here on the child scope; the parent scope call below
            // only runs with chunking, so skipping is applied once.
            applySkipAttribute(scope, results);
            // Without chunking, skip is applied to the child scope before the iterator's requested
            // maximum is read.
            max = results.getMaxRequested();
        } else {
            // nothing to loop over
            max = 0;
        }

        // Chunk navigation is tracked only when chunking is supported.
        ChunkNavigation chunkNav = supportsChunking ? view.getChunkNavigation() : null;
        if (results != null) {
            if (supportsChunking) {
                // With chunking, skip is applied against the parent scope instead. Each path
                // applies it exactly once.
                applySkipAttribute(parentScope, results);
            }

            while (results.hasNext()) {
                // The scope is filled before shouldContinueLoop runs, so after a break it still
                // holds the result that ended the loop.
                setCurrent(scope, results);
                if (!shouldContinueLoop(loopcounter++, results, scope, max)) {
                    break;
                }
                if (chunkNav != null) {
                    // Counted only for results whose body is actually evaluated.
                    chunkNav.countResult();
                }
                evalChildren(scope, out);
            }
        }
        // Runs after the loop even when results was null, with the counter at 0 in that case.
        evalNones(loopcounter, scope, out);
    }

    /**
     * Overridable source of results. By default it reads UnifiedSearchTag.getCurrentResults on the
     * parent scope, and eval copes with a null return.
     */
    protected UnifiedSearchResultIterator<?> getResults(Scope scope) {
        return UnifiedSearchTag.getCurrentResults(scope);
    }
}
