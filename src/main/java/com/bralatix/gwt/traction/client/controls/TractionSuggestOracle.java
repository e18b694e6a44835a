package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

/**
 * A generic class for querying the backend for suggestions.
 */
public abstract class TractionSuggestOracle<T> extends SuggestOracle {
	
	/**
	 * Options used to allow oracle classes to externally configure optional settings
	 */
	public static class OracleOptions{
		
		private boolean   completionEnabled = true;
		private boolean   showSuggestionsForEmptyQuery = false;
		/**
		 * A delay of 0 or less runs the query at once, with no debouncing.
		 */
		private int 	  queryDelay = 200; //milliseconds
		private int 	  resultLimit = 20;
		private String    skinName;
		private ViewState currentViewState;
		
		public int getQueryDelay(){
			return queryDelay;
		}
		
		public void setQueryDelay(int queryDelay){
			this.queryDelay = queryDelay;
		}
		
		/**
		 * The query is ignored here, so subclasses can override this to turn completion on or off
		 * depending on the text.
		 */
		public boolean isCompletionEnabled(String query){
			return completionEnabled;
		}
		
		public void setCompletionEnabled(boolean completionEnabled){
			this.completionEnabled = completionEnabled;
		}
		
		public boolean getShowSuggestionsForEmptyQuery(){
			return showSuggestionsForEmptyQuery;
		}
		
		public void setShowSuggestionsForEmptyQuery(boolean showSuggestionsForEmptyQuery){
			this.showSuggestionsForEmptyQuery = showSuggestionsForEmptyQuery;
		}
		
		public int getResultLimit(){
			return resultLimit;
		}
		
		public void setResultLimit(int resultLimit){
			this.resultLimit = resultLimit;
		}

		public String getCurrentSkinName(){
			if( skinName != null ) return skinName;
			// Falls back to the "skin" option, and to "proteus" when that is not set.
			return Options.get().getString("skin", "proteus");
		}
		
		public void setCurrentSkinName(String skinName){
			this.skinName = skinName;
		}
		
		public ViewState getCurrentViewState(){
			// An explicit view state wins; otherwise the window location is used when it has a
			// type, then the options, then the untyped window state.
			if( currentViewState == null ){
				ViewState windowState = ViewState.fromWindowLocation();
				if( GwtUtil.isNotBlank(windowState.getType()) ) return windowState;
				ViewState fromOptions = ViewState.fromOptions();
				return fromOptions == null ? windowState : fromOptions;
			}
			return currentViewState;
		}
		
		public void setCurrentViewState(ViewState currentViewState){
			this.currentViewState = currentViewState;
		}
		
		public void applyProperties(GetProperty properties){
			// Only keys that are present change a setting; the current value is the default when a
			// key cannot be parsed.
			if( properties.hasProperty("query_delay") ) setQueryDelay(properties.getPropertyInt("query_delay", getQueryDelay()));
			if( properties.hasProperty("show_suggestions_for_empty_query") ) 
				setShowSuggestionsForEmptyQuery(properties.getPropertyBoolean("show_suggestions_for_empty_query", getShowSuggestionsForEmptyQuery()));
			if( properties.hasProperty("result_limit") ) setResultLimit(properties.getPropertyInt("result_limit", getResultLimit()));
		}
	}

	//====================================================================
	
	protected static final SdkServiceAsync sdk(){
		return ServiceFactory.getSdkService();
	}
	
	/**
	 * Replacement class for SuggestOracle.Suggestion which allows passing proper objects if needed to provide
	 * the suggestion display and also hook these objects up for access by CONTROL objects later (e.g. when the user
	 * makes a selection, it's easier to grab the user object and handle things instead of extracting data or processing
	 * the replacement string.
	 */
	public class Suggestion implements SuggestOracle.Suggestion{
		protected String query;
		protected T 	result;
		
		public Suggestion(String query, T result){
			this.query = query;
			this.result = result;
		}
		
		public String getDisplayString(){
			return TractionSuggestOracle.this.getResultName(query, result);
		}
		
		@Override
		public String getReplacementString(){
			return TractionSuggestOracle.this.getResultValue(result);
		}
		
		public final String getTypedText(){
			return query;
		}
		
	}
	
	/**
	 * Pretty clean way to handle different instances where a callback is made but one or more
	 * suggestions in the menu may be a synthetic instead of an actual.
	 */
	public class NewTypedSuggestion extends Suggestion {
		
		public NewTypedSuggestion(String query, T result){
			super(query, result);
		}
		
		@Override
		public String getDisplayString(){
			// The typed text is escaped because display strings are treated as HTML.
			return i18nMsg.core.gwtctrl_suggest_box_new_value_displayname(SafeHtmlUtils.htmlEscape(query));
		}
		
	}
	
	//--------------------------------------------------------------------
	
	/**
	 * Call gotSuggestions() when results are returned from an asynchronous call to TW.SDK (or any return suggestions via callback)
	 */
	public class ResultCallback implements AsyncCallback<ArrayList<T>> {

		protected final String query;
		
		public ResultCallback(String query){
			this.query = query;
		}
		
		@Override
		public void onSuccess(ArrayList<T> results){
			gotSuggestions(query, results);
		}
		
		@Override
		public void onFailure(Throwable t){
			// The error is logged, and the activity handler is told, but the callback is never
			// called, so the popup keeps its old contents.
			GwtUtil.logError(t, "failed to get results for " + query);
			control.getActivityHandler().onSuggestError();
		}

	}
	
	//--------------------------------------------------------------------
	
	protected TractionSuggestControl<T> control = null;
	/**
	 * Both control and options are null after the no-argument constructor; setup must run before
	 * any request or the calls below fail.
	 */
	protected OracleOptions options = null;
	
	protected Request  currentRequest = null;
	protected Callback currentCallback = null;

	protected boolean 	ignoringPendingSuggestionRequest = false;
	/**
	 * The SuggestBox's first empty request is dropped once, so focusing an empty box does not
	 * query.
	 */
	protected boolean 	ignoreFirstEmptySuggestionRequest = true;
	/**
	 * -1 means unknown, 0 means the last query found nothing; this drives the early synthetic
	 * results.
	 */
	protected int     	lastSuggestionCount = -1;
	protected Suggestion firstSuggestion = null;
	protected Timer   	nextRequestTimer = null;

	//====================================================================
	
	public TractionSuggestOracle(){
		this(null, null);
	}
	
	public TractionSuggestOracle(TractionSuggestControl<T> control, OracleOptions options){
		setup(control, options);
	}
	
	public void setup(TractionSuggestControl<T> control, OracleOptions options){
		this.control = control;
		this.options = options;
	}

	//--------------------------------------------------------------------
	/**
	 * Fetch suggestions for the given query, asking for at most count results.
	 */
	public abstract void getSuggestions(String query, int count);

	//--------------------------------------------------------------------
	
	public abstract String getResultName(String query, T result);
	
	public abstract String getResultValue(T result);
	
	/**
	 * Append synthetic results as desired to the incoming query
	 */
	public void addSyntheticSuggestions(String text, ArrayList<SuggestOracle.Suggestion> matches){
		return;
	}
	
	public boolean isResultHtml(){
		return true;
	}
	
	//====================================================================

	public void cancelCurrentRequest(){
		currentRequest = null;
		cancelNextRequest();
		// Tells the activity UI to stop even when no request was in flight.
		control.getActivityHandler().onSuggestOff();
	}

	private void cancelNextRequest(){
		if( nextRequestTimer != null ){
			nextRequestTimer.cancel();
			nextRequestTimer = null;
		}
	}
	
	public boolean isCurrent(String query){
		// A null query always counts as current. Responses for older queries are dropped, for
		// example "ab" arriving after "abc" was typed.
		return query == null || (currentRequest != null && query.equals(currentRequest.getQuery()));
	}

	public void clearFirstSuggestion(){
		firstSuggestion = null;
	}
	
	/**
	 * Retrieve the first successfully-parsed suggestion object.
	 * Whatever gets appended to the results after that (if any) is not returned here.
	 */
	public Suggestion getFirstSuggestion(){
		return firstSuggestion;
	}
	
	/**
	 * Indicate that a call to #requestSuggestions should be ignored.
	 * This is most useful when changing the input box text outside the context
	 * of a TractionSuggestBox.
	 */
	public void ignorePendingSuggestionRequest(){
		// The flag is cleared by the next request, which is skipped; only one request is
		// suppressed.
		ignoringPendingSuggestionRequest = true;
	}
	
	protected final void clearIgnorePendingSuggestionRequest(){
		ignoringPendingSuggestionRequest = false;
	}

	//====================================================================
	
	/**
	 * GWT interface to handle filling the UI with suggestions.
	 * Override this if you really need to!
	 * 
	 * @param query Term used to search for suggestions
	 * @param results Result objects from TW.SDK call
	 */
	public void gotSuggestions(String query, ArrayList<T> results){
		if( isCurrent(query) ) defaultOnSuggestionsForCurrentQuery(query, results);
	}
	
	protected final ResultCallback getDefaultResultCallback(String queryText){
		return new ResultCallback(queryText);
	}
	
	protected final void defaultOnSuggestionsForCurrentQuery(String query, ArrayList<T> results){
		control.getActivityHandler().onSuggestOff();
		ArrayList<SuggestOracle.Suggestion> matches = new ArrayList<SuggestOracle.Suggestion>();
		// Resets the first suggestion so one from an older query is not kept.
		firstSuggestion = null;
		for( T result : results ){
			Suggestion subject = new Suggestion(query, result);
			matches.add(subject);
			if( firstSuggestion == null ) firstSuggestion = subject;
		}
		// Counts real results only, before synthetic ones are appended.
		lastSuggestionCount = matches.size();
		addSyntheticSuggestions(query, matches);
		// Uses the current request and callback, which isCurrent checks just before this is
		// called.
		currentCallback.onSuggestionsReady(currentRequest, new Response(matches));
	}
	
	public String highlight(String text, String query){
		return GwtUtil.highlightQuery(text, query);
	}
	
	@Override
	public boolean isDisplayStringHTML(){
		return isResultHtml();
	}

	//--------------------------------------------------------------------
	//SuggestOracle overrides
	
	@Override
	public final void requestDefaultSuggestions(Request request, Callback callback){
		if( options.getShowSuggestionsForEmptyQuery() ){
			// The query is forced to an empty string so that it goes down the normal delayed path.
			request.setQuery("");
			requestSuggestions(request, callback);
		} else {
			control.getActivityHandler().onSuggestOff();
			currentRequest  = request;
			currentCallback = callback;
			super.requestDefaultSuggestions(request, callback);
		}
	}
	
	@Override
	public final void requestSuggestions(Request request, Callback callback){
		if( ignoringPendingSuggestionRequest ){
			clearIgnorePendingSuggestionRequest();
			return;
		}
		String query = request.getQuery();
		// When completion is off the request is dropped without the callback, so the list is left
		// as it was.
		if( !options.isCompletionEnabled(query) ) return;
		if(  ignoreFirstEmptySuggestionRequest ){
			ignoreFirstEmptySuggestionRequest = false;
			if( "".equals(query) ) return;
		}
		
		int delay = options.getQueryDelay();
		currentRequest  = request;
		currentCallback = callback;
		
		// Queries of 0 or 1 characters reset the count so the synthetic shortcut does not apply to
		// them.
		if( query.length() > 1 ){
			if( lastSuggestionCount == 0 ){
				//The previous query found nothing, so show any synthetic suggestions right away
				//while the real search is still pending.
				ArrayList<SuggestOracle.Suggestion> matches = new ArrayList<SuggestOracle.Suggestion>();
				addSyntheticSuggestions(query, matches);
				if( !matches.isEmpty() ) currentCallback.onSuggestionsReady(currentRequest, new Response(matches));
			}
		} else {
			lastSuggestionCount = -1;
		}

		control.getActivityHandler().onSuggestOn();
		
		// Scheduling a new timer replaces nextRequestTimer without cancelling the old one; the old
		// timer still runs, but isCurrent makes it skip stale queries.
		Timer t = new ShowCurrentSuggestionsTimer(request);
		if( delay > 0 ){
			nextRequestTimer = t;
			nextRequestTimer.schedule(delay);
		} else {
			t.run();
		}
	}

	/**
	 * Create a SuggestOracle.Suggestion object from the same query as this SuggestOracle object. You can use this for straight-up creating suggestions anywhere for the same oracle instance.
	 */
	public SuggestOracle.Suggestion newSuggestion(String query, T result){
		return new Suggestion(query, result);
	}


	/**
	 * Timer that runs the backend query for a request once the query delay has passed.
	 * The query is skipped if the request is no longer the current one.
	 */
	private final class ShowCurrentSuggestionsTimer extends Timer {
		
		private final Request request;
		
		private ShowCurrentSuggestionsTimer(Request request){
			this.request = request;
		}
		
		@Override
		public final void run(){
			// Cleared first so cancelNextRequest does not cancel a timer that has already fired.
			nextRequestTimer = null;
			String query = request.getQuery();
			if( isCurrent(query) ) getSuggestions(query, request.getLimit());
		}
		
	}
	

}
