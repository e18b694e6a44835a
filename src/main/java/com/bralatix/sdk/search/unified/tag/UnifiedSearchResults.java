/*
 * Loop tag that walks the current unified search results and evaluates its children once per
 * result. eval gets the iterator from getResults and applies the skip attribute exactly once. It
 * caps the loop either by the main journal request's chunk window or by the iterator's requested
 * maximum. For each result, setCurrent advances the iterator and writes the source, a separator
 * flag, the result, its URL, hit, window and action details, and whether that source had more
 * results, all into the loop scope. The result tags and the templates then read these variables.
 * After the loop, evalNones receives the number of results taken.
 */
package com.bralatix.sdk.search.unified.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.iter.UnifiedSearchResultIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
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

public class UnifiedSearchResults extends LoopTag {
    
    /**
     * The names are built from simple class names, giving "current.UnifiedSearchSource" and
     * "current.UnifiedSearchResult".
     */
    private static final String VAR_SOURCE = "current." + UnifiedSearchSource.class.getSimpleName();
    private static final String VAR_RESULT = "current." + UnifiedSearchResult.class.getSimpleName();
    
    private static final String VAR_RESULT_URL = "unified.search.result.url";
    private static final String VAR_RESULT_USE_NEW_WINDOW = "unified.search.result.usenewwindow";
    private static final String VAR_RESULT_WINDOW_NAME = "unified.search.result.windowname";
    private static final String VAR_RESULT_WINDOW_FEATURES = "unified.search.result.windowfeatures";
    private static final String VAR_RESULT_WINDOW_WIDTH = "unified.search.result.windowwidth";
    private static final String VAR_RESULT_WINDOW_HEIGHT = "unified.search.result.windowheight";
    private static final String VAR_RESULT_USE_GWT_ACTION = "unified.search.result.usegwtaction";
    private static final String VAR_RESULT_GWT_ACTION_REGION_TOKEN = "unified.search.result.gwtactionregiontoken";
    private static final String VAR_RESULT_GWT_ACTION_PROPERTY_NAMES = "unified.search.result.gwtactionkey";

    private static final String VAR_RESULT_SOURCE_NAME = "unified.search.result.source.name";
    private static final String VAR_RESULT_SOURCE_DISPLAY_NAME = "unified.search.result.source.displayname";
    private static final String VAR_RESULT_SOURCE_MAXED = "unified.search.result.source.maxed";
    private static final String VAR_RESULT_SEPARATOR = "unified.search.result.separator";
    
    private static final String VAR_RESULT_HIT_SCORE = "unified.search.result.score";
    private static final String VAR_RESULT_HIT_PROPERTY_NAME = "unified.search.result.property.name";
    private static final String VAR_RESULT_HIT_PROPERTY_DISPLAY_NAME = "unified.search.result.property.displayname";
    private static final String VAR_RESULT_HIT_PROPERTY_VALUE = "unified.search.result.property.value";
    
    /**
     * Calls next without checking, so this may only run after hasNext returned true. The source is
     * set before the result so the separator compares against the previous result's source.
     */
    private static final void setCurrent(Scope scope, UnifiedSearchResultIterator<?> results) {
        UnifiedSearchResult<?> result = results.next();

        UnifiedSearchSource<?> source = result.getSource();
        
        setCurrentSourceAndSeparator(scope, source);

        setCurrentResult(scope, result);
        // Read right after next, so the flag describes the source of the result just taken.
        scope.setVariable(VAR_RESULT_SOURCE_MAXED, results.lastResultSourceHadMoreResults());
        
    }

    public static final void setCurrentResult(final Scope scope, final UnifiedSearchResult<?> result) {
        scope.setVariable(VAR_RESULT, result);
        result.modifyScope(scope); // no need for a separate scope, we're in a loop tag that uses one anyway

        // URL
        String url = result.getUrl(scope.getContext(), scope.getCurrentUrlGenerator());
        scope.setVariable(VAR_RESULT_URL, url);
        
        // hit
        ScoredHit hit = result.getScoredHit();
        // The score is stored as its String.valueOf text, not as a number.
        scope.setVariable(VAR_RESULT_HIT_SCORE, String.valueOf(hit.getScore()));
        scope.setVariable(VAR_RESULT_HIT_PROPERTY_NAME, hit.getHitPropertyName());
        scope.setVariable(VAR_RESULT_HIT_PROPERTY_DISPLAY_NAME, hit.getHitPropertyDisplayName());
        scope.setVariable(VAR_RESULT_HIT_PROPERTY_VALUE, hit.getHitPropertyValue());
        
        // window
        String windowName = result.getWindowName(scope.getContext());
        // A null window name means the link opens in the same window. The window variables are
        // removed because the loop scope is shared, and values from an earlier result would
        // otherwise remain.
        if (null == windowName) {
            scope.putBooleanProperty(VAR_RESULT_USE_NEW_WINDOW, false);
            scope.removeProperty(VAR_RESULT_WINDOW_NAME);
            scope.removeProperty(VAR_RESULT_WINDOW_FEATURES);
            scope.removeProperty(VAR_RESULT_WINDOW_WIDTH);
            scope.removeProperty(VAR_RESULT_WINDOW_HEIGHT);
        } else {
            scope.putBooleanProperty(VAR_RESULT_USE_NEW_WINDOW, true);
            scope.setVariable(VAR_RESULT_WINDOW_NAME, windowName);
            // "_blank" gets empty features and a 0 by 0 size without asking the result. Any other
            // name takes its features, width and height from the result.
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

        // gwt action
        String actionRegionTokenEncoding = result.getGwtActionRegionTokenEncoding();
        // As with the window variables, the token is removed when absent so an earlier result's
        // token does not remain in the shared scope.
        if (null == actionRegionTokenEncoding) {
            scope.putBooleanProperty(VAR_RESULT_USE_GWT_ACTION, false);
            scope.removeProperty(VAR_RESULT_GWT_ACTION_REGION_TOKEN);
        } else {
            scope.putBooleanProperty(VAR_RESULT_USE_GWT_ACTION, true);
            scope.setVariable(VAR_RESULT_GWT_ACTION_REGION_TOKEN, actionRegionTokenEncoding);
        }

    }
    
    public static final UnifiedSearchResult<?> getCurrentResult(Scope scope) {
        return scope.getVariable(VAR_RESULT, UnifiedSearchResult.class);
    }
    
    public static final UnifiedSearchSource<?> getCurrentSource(Scope scope) {
        return scope.getVariable(VAR_SOURCE, UnifiedSearchSource.class);
    }

    private static final void setCurrentSourceAndSeparator(Scope scope, UnifiedSearchSource<?> source) {
        UnifiedSearchSource<?> lastSource = getCurrentSource(scope);
        // The separator is true for the first result, when no source is stored yet, and whenever
        // the source differs from the previous one. For example, results from sources A, A, B give
        // true, false, true.
        if (null != lastSource && lastSource.equals(source)) {
            SimpleProperties.saveBoolean(scope, VAR_RESULT_SEPARATOR, false);
        } else {
            SimpleProperties.saveBoolean(scope, VAR_RESULT_SEPARATOR, true);
        }
        
        scope.setVariable(VAR_SOURCE, source);
        scope.setVariable(VAR_RESULT_SOURCE_NAME, source.getName());
        scope.setVariable(VAR_RESULT_SOURCE_DISPLAY_NAME, source.getDisplayName());
    }
    
    public UnifiedSearchResults(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope parentScope, PrintWriter out)
            throws IOException {
        
        int loopcounter = 0;
        // The loop gets its own child scope, while the results iterator is looked up in the parent
        // scope.
        Scope scope = parentScope.create(this);

        UnifiedSearchResultIterator<?> results = getResults(parentScope);
        
        int max;
        TractionView view = scope.getContext().getTractionView(); // prepare chunk params
        CJournalRequest jrequest = view.getMainJournalRequest();
        ChunkNavigation chunkNav;
        final boolean useChunking = QueryBuilder.useChunking(scope, Entries.getChunkSupportMode(this, scope, EnableFeatureMode.NO));
        if (useChunking) {
            chunkNav = view.getChunkNavigation();
            // In chunked mode the cap is the request's maximum minus its offset. For example,
            // maxResults 50 with offset 20 gives max 30.
            max = jrequest.getMaxResults() - jrequest.getResultsOffset();
            if (null != results) {
                // In chunked mode the skip attribute is applied with the parent scope.
                applySkipAttribute(parentScope, results);
            }
        } else {
            chunkNav = null;
            if (null != results) {
                // Here the skip attribute is applied with the loop scope, so skipping is applied
                // once in either mode.
                applySkipAttribute(scope, results);
                // Without chunking the cap is the iterator's own requested maximum, or 0 when no
                // results are in scope.
                max = results.getMaxRequested();
            } else {
                max = 0;
            }
        }
        
        if (null != results) { // there may be no current results in scope

            while (results.hasNext()) {
                setCurrent(scope, results);
                
                // shouldContinueLoop sees the count before the increment, so the first result is
                // checked with 0. When it stops the loop, setCurrent has already run, so that
                // result's variables stay in the scope even though its children are not evaluated.
                // Chunk navigation counts only results that will be rendered.
                if (!shouldContinueLoop(loopcounter++, results, scope, max)) {
                    break;
                } else if(null != chunkNav){
                    chunkNav.countResult();
                }
                evalChildren( scope, out );
            }
        }
        // loopcounter counts every result taken, including one that stopped the loop. It stays 0
        // when results is null or empty.
        evalNones(loopcounter, scope, out);
    }
    
    /**
     * The default reads the iterator that UnifiedSearchTag placed in the scope, which may be null.
     * Subclasses can override this to supply another one.
     */
    protected UnifiedSearchResultIterator<?> getResults(Scope scope) {
        return UnifiedSearchTag.getCurrentResults(scope);
    }

}
