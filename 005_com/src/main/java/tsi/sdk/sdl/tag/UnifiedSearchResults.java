/*
 * Loop tag that walks the unified search results found in the scope and exposes each result, its
 * source and its scored hit as scope variables before evaluating the loop body. eval fetches the
 * iterator through getResults, works out the largest number of results to accept, applies the skip
 * attribute, then for each result calls setCurrent and asks shouldContinueLoop before evaluating
 * children. When the data supports chunking, chunk navigation counts each result that is rendered.
 * After the loop, evalNones runs with the number of results taken.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.UnifiedSearchResultIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

public class UnifiedSearchResults extends LoopTag
{	

	public UnifiedSearchResults(Configuration config) {
		super(config);
	}
	private static final String VAR_SOURCE = "current.UnifiedSearchSource";
	private static final String VAR_RESULT = "current.UnifiedSearchResult";
	private static final String VAR_RESULT_URL = "unified.search.result.url"; 
	private static final String VAR_RESULT_USE_NEW_WINDOW = "unified.search.result.usenewwindow";
	private static final String VAR_RESULT_WINDOW_NAME = "unified.search.result.windowname";
	private static final String VAR_RESULT_WINDOW_FEATURES = "unified.search.result.windowfeatures";
	private static final String VAR_RESULT_WINDOW_WIDTH = "unified.search.result.windowwidth";
	private static final String VAR_RESULT_WINDOW_HEIGHT = "unified.search.result.windowheight";
	private static final String VAR_RESULT_SOURCE_NAME = "unified.search.result.source.name";
	private static final String VAR_RESULT_SOURCE_DISPLAY_NAME = "unified.search.result.source.displayname";
	private static final String VAR_RESULT_SOURCE_MAXED = "unified.search.result.source.maxed";
	private static final String VAR_RESULT_SEPARATOR = "unified.search.result.separator"; // true when it's time for <separator/>
	private static final String VAR_RESULT_HIT_SCORE = "unified.search.result.score";
	private static final String VAR_RESULT_HIT_PROPERTY_NAME = "unified.search.result.property.name";
	private static final String VAR_RESULT_HIT_PROPERTY_DISPLAY_NAME = "unified.search.result.property.displayname";
	private static final String VAR_RESULT_HIT_PROPERTY_VALUE = "unified.search.result.property.value";
	
	/**
	 * Consumes one result with next(), so callers must check hasNext first; the maxed flag
	 * describes the source of the result just taken.
	 */
	private static final void setCurrent(Scope scope, UnifiedSearchResultIterator<?> results) {
		UnifiedSearchResult<?> result = results.next();
		UnifiedSearchSource<?> source = result.getSource();
		
		setCurrentSourceAndSeparator(scope, source);
		setCurrentResult(scope, result);
		
		scope.setVariable(VAR_RESULT_SOURCE_MAXED, results.lastResultSourceHadMoreResults());
	}
	
	/**
	 * Set the current SDL foreach loop variables for a particular UnifiedSearchResult.
	 */
	public static final void setCurrentResult(Scope scope, UnifiedSearchResult<?> result) {
		scope.setVariable(VAR_RESULT, result);
		result.modifyScope(scope);
		
		scope.setVariable(VAR_RESULT_URL, result.getUrl(scope.getContext(), scope.getCurrentUrlGenerator()));
		ScoredHit hit = result.getScoredHit();
		// The score is stored as a string rather than as a number.
		scope.setVariable(VAR_RESULT_HIT_SCORE, String.valueOf(hit.getScore()));
		scope.setVariable(VAR_RESULT_HIT_PROPERTY_NAME, hit.getHitPropertyName());
		scope.setVariable(VAR_RESULT_HIT_PROPERTY_DISPLAY_NAME, hit.getHitPropertyDisplayName());
		scope.setVariable(VAR_RESULT_HIT_PROPERTY_VALUE, hit.getHitPropertyValue());
		
		String windowName = result.getWindowName(scope.getContext());
		// A null window name means no new window; usenewwindow is stored as the string "true" or
		// "false". The name, features and size variables are written only when a name exists, so
		// for a result without one the values from an earlier result stay in scope.
		boolean hasWindowName = windowName != null;
		scope.setVariable(VAR_RESULT_USE_NEW_WINDOW, String.valueOf(hasWindowName));
		if( hasWindowName ) {
			scope.setVariable(VAR_RESULT_WINDOW_NAME, windowName);
			// A "_blank" target gets empty features and zero size instead of the result's own
			// window settings.
			if( "_blank".equals(windowName) ) {
				scope.setVariable(VAR_RESULT_WINDOW_FEATURES, "");
				scope.setVariable(VAR_RESULT_WINDOW_WIDTH, 0);
				scope.setVariable(VAR_RESULT_WINDOW_HEIGHT, 0);
			}
			else {
				scope.setVariable(VAR_RESULT_WINDOW_FEATURES, result.getWindowFeatures(scope.getContext()));
				scope.setVariable(VAR_RESULT_WINDOW_WIDTH, String.valueOf(result.getWindowWidth(scope.getContext())));
				scope.setVariable(VAR_RESULT_WINDOW_HEIGHT, String.valueOf(result.getWindowHeight(scope.getContext())));
			}
		}
	}
	
	public static final UnifiedSearchResult<?> getCurrentResult(Scope scope) {
		return scope.getVariable(VAR_RESULT, UnifiedSearchResult.class);
	}
	
	/**
	 * Get the current {@link UnifiedSearchSource} being iterated over.
	 */
	public static final UnifiedSearchSource<?> getCurrentSource(Scope scope) { 
		return scope.getVariable(VAR_SOURCE, UnifiedSearchSource.class);
	}
	
	private static final void setCurrentSourceAndSeparator(Scope scope, UnifiedSearchSource<?> source) {
		// Compares with the source stored for the previous result; the first result finds none, so
		// it gets a separator. Example: sources A, A, B give separator flags true, false, true.
		UnifiedSearchSource<?> ls = getCurrentSource(scope);
		if( ls!=null && ls.equals(source) ) {
			// same source, so we should not push a separator
			SimpleProperties.saveBoolean(scope, VAR_RESULT_SEPARATOR, false);
		}
		else {
			// new source, so push separator
			SimpleProperties.saveBoolean(scope, VAR_RESULT_SEPARATOR, true);
		}
		
		// Stored only after the comparison above; setting it first would make every source look
		// unchanged and no separator would ever be raised.
		scope.setVariable(VAR_SOURCE, source);
		scope.setVariable(VAR_RESULT_SOURCE_NAME, source.getName());
		scope.setVariable(VAR_RESULT_SOURCE_DISPLAY_NAME, source.getDisplayName());
	}
	
	@Override
	public final void eval(Scope parentScope, PrintWriter out)
			throws IOException
	{
		// Counts every result taken from the iterator, including the one that ends the loop, and
		// is passed to evalNones.
		int loopcounter = 0;
		Scope scope = parentScope.create(this);
		// Results are looked up in the parent scope, while loop variables go into the child scope
		// created just above.
		UnifiedSearchResultIterator<?> results = getResults(parentScope);
		
		TractionView view = scope.getContext().getTractionView();
		CJournalRequest jrequest = view.getMainJournalRequest();
		boolean supportsChunking = Entries.supportschunking(this, scope);
		
		int max;
		// With chunking the bound is what is left after the offset; for example, maxResults 50 and
		// offset 20 give max 30.
		if (supportsChunking) {
			max =
				// max number that we'll accept
				   jrequest.getMaxResults()
				   // adjust for skipped ahead some number of hits
				    -jrequest.getResultsOffset();
		}
		else if( results!=null ) {
			// ensure that we set skip properly, since search results
			// will not do this
			applySkipAttribute(scope, results);
			max = results.getMaxRequested();
		}
		else {
			// With no iterator the loop never runs, and evalNones receives a count of 0.
			max = 0;
		}
		
		ChunkNavigation chunkNav = (supportsChunking ? view.getChunkNavigation() : null);
		
		if( results!=null ) {
			// Without chunking the skip was already applied above, so it is applied here only once.
			if( supportsChunking ) {
				applySkipAttribute(parentScope, results); // apply skip if data supports skip
			}
			while(results.hasNext() ) {
				setCurrent(scope, results);
				// The check sees the count before the increment and after the result's variables
				// are set; on break, children are not evaluated for that result.
				if( !shouldContinueLoop(loopcounter++, results, scope, max) ) {
					break;
				}
				else if( chunkNav!=null ) {
					// Only results that pass the check and are about to be rendered are counted.
					chunkNav.countResult();
				}
				evalChildren(scope, out);
			}
		}
		
		// Runs on every path, including when there is no iterator.
		evalNones(loopcounter, scope, out);
	}

	/**
	 * Overridable source of results; by default it reads the iterator held for UnifiedSearchTag.
	 */
	protected UnifiedSearchResultIterator<?> getResults(Scope scope) {
		return UnifiedSearchTag.getCurrentResults(scope);
	}
}
