package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasCloseHandlers;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.Collection;

/**
 * Personalized suggest box with enough specialized hooks to write a replacement `TractionSuggestionDisplay`
 *
 * Data flow:
 *   SuggestBox.ValueBoxBase valueBox = new TextBox()
 *   TractionSuggestOracle handles backend queries and delays them while the user is typing
 *   SuggestBox wraps the valueBox: holds the suggest box but also acts as a handler for the valueBox events
 *   SuggestBoxDisplay is within the SuggestBox: listens to user events and shows the list of suggestions
 *
 */
public class TractionSuggestBox extends SuggestBox implements HasOpenHandlers<TractionSuggestBox>, HasCloseHandlers<TractionSuggestBox>, CloseHandler<PopupPanel>, OpenHandler<PopupPanel>{

	/**
	 * Extra UI hooks for handling things a plain SuggestBox cannot.
	 */
	public static class TractionSuggestionDisplay extends DefaultSuggestionDisplay implements
		HasOpenHandlers<PopupPanel> {
		
		protected HandlerManager manager = new HandlerManager(this);
		protected FlowPanel      header, footer;
		protected Label			 emptySuggestionsLabel;
		protected PopupPanel 	 popup;
		protected boolean 		 aboutToAcceptSelection = false;
		protected boolean		 hasEmptySuggestionsMessage = false;
		protected boolean 		 autoSelectFirstResult = true;
		protected boolean 		 autoSelectFirstResultForEmptyQuery = true;
		
		
		/**
		 * Reading clears the flag, so a second call returns false until getCurrentSelection finds
		 * a selection again.
		 */
		public boolean wasAboutToAcceptSelection(){
			boolean ret = aboutToAcceptSelection;
			aboutToAcceptSelection = false;
			return ret;
		}
		
		/**
		 * A null message turns the empty label feature off and lets the list hide when empty; any
		 * other text is shown instead of hiding the popup.
		 */
		public void setEmptySuggestionsMessage(String emptySuggestionsMessage){
			// The label only exists after decorateSuggestionList has run, so this must not be
			// called before the popup is built.
			if( emptySuggestionsMessage != null )emptySuggestionsLabel.setText(emptySuggestionsMessage);
			hasEmptySuggestionsMessage = emptySuggestionsMessage != null;
			setSuggestionListHiddenWhenEmpty(emptySuggestionsMessage == null);
		}
		
		@Override
		protected PopupPanel createPopup(){
			// Kept so the box can add close handlers and auto-hide partners; it stays null until
			// the parent first builds the popup.
			return popup = super.createPopup();
		}

		@Override
		protected SuggestOracle.Suggestion getCurrentSelection(){
			// Every lookup arms aboutToAcceptSelection, including the ones made by
			// hasCurrentSuggestion and acceptCurrentSuggestion.
			SuggestOracle.Suggestion ret = super.getCurrentSelection();
			aboutToAcceptSelection = ret != null;
			return ret;
		}
		
		/**
		 * When we're requesting the popup to be created, we can also generate our own DOM objects and reuse them around
		 * the plain suggestion list widget.
		 */
		@Override
		protected Widget decorateSuggestionList(Widget suggestionList) {
		      // Order matters: header above the list, then the empty label, then the footer; all
		      // extras start hidden so an undecorated box looks like a plain one.
		      FlowPanel div = new FlowPanel();
		      header = new FlowPanel();
		      footer = new FlowPanel();
		      emptySuggestionsLabel = new Label();
		      div.add(header);
		      div.add(suggestionList);
		      div.add(emptySuggestionsLabel);
		      div.add(footer);
		      suggestionList.addStyleName("b");
		      header.addStyleName("h");
		      emptySuggestionsLabel.addStyleName("search-popup-empty");
		      footer.addStyleName("f");
		      header.setVisible(false);
		      emptySuggestionsLabel.setVisible(false);
		      footer.setVisible(false);
		      return div;
		    }

		/**
		 * Replaces the incoming auto-select flag with this display's own settings (one for empty
		 * queries, one for the rest) and fires an open event when there is something to show.
		 */
		@Override
		protected void showSuggestions(SuggestBox suggestBox,
				Collection<? extends SuggestOracle.Suggestion> suggestions, boolean isDisplayStringHTML,
				boolean isAutoSelectEnabled,
				SuggestionCallback callback)
		{
			// The passed isAutoSelectEnabled is always thrown away. For example, with the text ""
			// and autoSelectFirstResultForEmptyQuery true, the first item is selected whatever the
			// SuggestBox asked for.
			boolean isEmptyQuery = suggestBox.getText().isEmpty();
			isAutoSelectEnabled = isEmptyQuery ? autoSelectFirstResultForEmptyQuery : autoSelectFirstResult;
			super.showSuggestions(suggestBox, suggestions, isDisplayStringHTML, isAutoSelectEnabled, callback);

			//If given no suggestions, say something about that
			boolean isEmpty = (suggestions == null || suggestions.isEmpty());
			// Without an empty message the label stays hidden even when the list is empty.
			if( hasEmptySuggestionsMessage ) emptySuggestionsLabel.setVisible(isEmpty);
			
			//Only fire this event if we actually have suggestions to show, or if an empty list is not hidden
			if( !(isEmpty && isSuggestionListHiddenWhenEmpty()) ){
				// Fired with the popup as the payload; TractionSuggestBox.onOpen re-fires it with
				// itself as the source.
				OpenEvent.fire(this, popup);
			}
		}
		
		@Override
		public HandlerRegistration addOpenHandler(OpenHandler<PopupPanel> handler) {
			// The display keeps its own HandlerManager because DefaultSuggestionDisplay is not a
			// widget and has no event bus.
			return manager.addHandler(OpenEvent.getType(), handler);
		}

		public void fireEvent(GwtEvent<?> event){
			manager.fireEvent(event);
		}
		
		public void selectNextSuggestion(){
			moveSelectionDown();
		}
		
		/** This setting overrides the parent's normal selectFirstItem:[true|false] option */
		public void setAutoSelectFirstResult(boolean autoSelectFirstResult){
			this.autoSelectFirstResult = autoSelectFirstResult;
		}
		
		/** This setting overrides the parent's normal selectFirstItem:[true|false] option */
		public void setAutoSelectFirstResultForEmptyQuery(boolean autoSelectFirstResultForEmptyQuery){
			this.autoSelectFirstResultForEmptyQuery = autoSelectFirstResultForEmptyQuery;
		}

		@Override
		public void moveSelectionUp(){
			super.moveSelectionUp();
		}
		
		@Override
		public void moveSelectionDown(){
			super.moveSelectionDown();
		}
		
	}
	
	//--------------------------------------------------------------------
	
	
	public TractionSuggestBox(SuggestOracle oracle){
		this(oracle, new TextBox());
	}
	
	public TractionSuggestBox(SuggestOracle oracle, TextBox textbox){
		// The display must be a TractionSuggestionDisplay; getTractionDisplay casts to it.
		super(oracle, textbox, new TractionSuggestionDisplay());
		Element input = getValueBox().getElement();
		// Stops the browser's own autocomplete and autocorrect from covering or changing the
		// suggestion popup.
		input.setAttribute("autocomplete", "off");
		input.setAttribute("autocorrect", "off");
	}
	
	public TractionSuggestionDisplay getTractionDisplay(){
		return (TractionSuggestionDisplay)getSuggestionDisplay();
	}
	
	public void addAutoHidePartner(Element element){
		// Fails with a null popup until the suggestion list has been shown once.
		getTractionDisplay().popup.addAutoHidePartner(element);
	}

	public FlowPanel getDisplayHeader(){
		// Null until the popup is decorated; the header starts hidden, so callers must make it
		// visible themselves.
		return getTractionDisplay().header;
	}
	
	public FlowPanel getDisplayFooter(){
		return getTractionDisplay().footer;
	}
	

	//--------------------------------------------------------------------

	public boolean hasCurrentSuggestion(){
		// Side effect: this sets the display's aboutToAcceptSelection flag.
		return getTractionDisplay().getCurrentSelection() != null;
	}

	/**
	 * Take whatever suggestion is selected in the UI and put it into the input field.
	 */
	public void acceptCurrentSuggestion(boolean fireEvent){
		TractionSuggestionDisplay display = getTractionDisplay();
		SuggestOracle.Suggestion suggestion = display.getCurrentSelection();
		if( suggestion != null ) acceptSuggestion(suggestion, fireEvent);
	}
	
	/**
	 * Same as #acceptCurrentSuggestion but can *always* find *something* if available.
	 */
	public void acceptCurrentOrFirstSuggestion(boolean fireEvent){
		TractionSuggestionDisplay display = getTractionDisplay();

		// With the list closed there is no selection to read, so the oracle is asked directly and
		// the first result it returns is accepted.
		if( !display.isSuggestionListShowing() ){
			final boolean fire = fireEvent;
			String text = getText();
			SuggestOracle.Callback firstCallback = new SuggestOracle.Callback(){
				// The oracle may answer more than once (synthetic suggestions first, then the
				// results), so only the first non-empty answer is accepted.
				private boolean accepted = false;
				@Override
				public void onSuggestionsReady(SuggestOracle.Request request, SuggestOracle.Response response){
					Collection<? extends SuggestOracle.Suggestion> suggestions = response.getSuggestions();
					if( !accepted && suggestions != null && !suggestions.isEmpty() ){
						accepted = true;
						acceptSuggestion(suggestions.iterator().next(), fire);
					}
				}
			};
			if( text.isEmpty() ) getSuggestOracle().requestDefaultSuggestions(new SuggestOracle.Request(null, getLimit()), firstCallback);
			else getSuggestOracle().requestSuggestions(new SuggestOracle.Request(text, getLimit()), firstCallback);
			return;
		}
		
		// With nothing selected, moving down selects the first item.
		if( !hasCurrentSuggestion() ) display.selectNextSuggestion(); //hit first item
		
		// On an empty list nothing is accepted and no event fires.
		if( hasCurrentSuggestion() ) acceptCurrentSuggestion(fireEvent);
	}
	
	/**
	 * Take a straight suggestion object and put it into the input field without using the dropdown list.
	 * @param suggestion The suggestion to set the current text value to
	 * @param fireEvent Whether or not to trigger the selection listener at the end
	 */
	public void acceptSuggestion(SuggestOracle.Suggestion suggestion, boolean fireEvent){
		// Expects a non-null suggestion; the popup is hidden after the text is set, and the
		// selection event fires only when asked.
		setText(suggestion.getReplacementString());
		TractionSuggestionDisplay display = getTractionDisplay();
		display.hideSuggestions();
		if( fireEvent ) SelectionEvent.fire(this, suggestion);
	}

	//--------------------------------------------------------------------
	
	public HandlerRegistration addKeyDownHandler(KeyDownHandler handler){
		return getValueBox().addKeyDownHandler(handler);
	}

	public HandlerRegistration addKeyPressHandler(KeyPressHandler handler){
		return getValueBox().addKeyPressHandler(handler);
	}

	public HandlerRegistration addKeyUpHandler(KeyUpHandler handler){
		return getValueBox().addKeyUpHandler(handler);
	}
	
	@Override
	public HandlerRegistration addOpenHandler(OpenHandler<TractionSuggestBox> handler) {
	    // The box subscribes to the display only once, when the first handler is added, so that
	    // events are not fired twice.
	    if( getHandlerCount(OpenEvent.getType()) == 0 ) getTractionDisplay().addOpenHandler(this);
		return addHandler(handler, OpenEvent.getType());
	}
	
	@Override
	public HandlerRegistration addCloseHandler(CloseHandler<TractionSuggestBox> handler) {
	    // Same single subscription for close events, which come straight from the popup; the popup
	    // must already exist.
	    if( getHandlerCount(CloseEvent.getType()) == 0 ) getTractionDisplay().popup.addCloseHandler(this);
		return addHandler(handler, CloseEvent.getType());
	}

	@Override
	public void onOpen(OpenEvent<PopupPanel> event){
		OpenEvent.fire(this, this);
	}

	@Override
	public void onClose(CloseEvent<PopupPanel> event){
		// Keeps the autoClosed flag from the popup event.
		CloseEvent.fire(this, this, event.isAutoClosed());
	}
	
}
