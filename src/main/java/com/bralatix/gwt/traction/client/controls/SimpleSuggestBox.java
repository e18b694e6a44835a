package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasCloseHandlers;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.bralatix.gwt.traction.client.event.HasKeyActionHandlers;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.event.KeyActionHandler;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.tractionsoftware.gwt.user.client.ui.HasTextSelection;

/**
 * Traction Widget wrapper of SuggestBase box that handles the combobox style events and
 * forces the attention from the suggest popup back to the the textbox.
 * 
 * This box notifies listeners in the same way the SuggestBox does, but includes
 * additional events for when users make keyboard inputs. It also does not
 * require the use of a dom element as the thing to make absolute.
 * 
 */
public class SimpleSuggestBox<T, S extends TractionSuggestOracle<T>> extends Composite implements
   HasSelectionHandlers<T>, HasOpenHandlers<SimpleSuggestBox<T,S>>, HasCloseHandlers<SimpleSuggestBox<T,S>>, OpenHandler<TractionSuggestBox>, CloseHandler<TractionSuggestBox>,
   Focusable, HasText, HasTextSelection, HasValue<String>, HasValueChangeHandlers<String>, HasKeyDownHandlers, HasKeyUpHandlers,
   SelectionHandler<SuggestOracle.Suggestion>, KeyDownHandler, KeyUpHandler, HasKeyActionHandlers, KeyActionHandler, TractionSuggestControl<T>
{
   
   /**
    * Notifies of changes in the visual state of the suggest box.
    */
   public interface ActivityHandler {
      public void onSuggestOn();
      public void onSuggestOff();
      public void onSuggestError();
   }
   
   /**
    * Activity handler that swaps dom styles when suggest is turned on and off
    */
   public static class StyleActivityHandler implements ActivityHandler {
      private final Element activityElement;
      /** */
      public StyleActivityHandler(Element activityElement) {
         this.activityElement = activityElement;
      }
      public void onSuggestOn() {
         ElementPanel.swapStyleNames(activityElement,"suggest-on","suggest-off","suggest-error");
      }
      public void onSuggestOff() {
         ElementPanel.swapStyleNames(activityElement,"suggest-off","suggest-on","suggest-error");
      }
      public void onSuggestError() {
         ElementPanel.swapStyleNames(activityElement,"suggest-error","suggest-on","suggest-off");
      }
   }
   
   public final S oracle;
   
   private boolean applyFocusStyles = false;
   protected TractionSuggestBox box;
   protected SuggestToggle dropdown;
   protected SimpleSuggestBoxOptions options;
   protected ActivityHandler activityHandler;

   final private FlowPanel suggestWrapper;

   /** */
   public SimpleSuggestBox( S oracle, SimpleSuggestBoxOptions options )
   {
      this(new TextBox(),oracle,options);
   }

   public SimpleSuggestBox( TextBox textBox, S oracle, SimpleSuggestBoxOptions options ) {
      this.options = options;

      this.oracle = oracle;
      // The oracle is given this box and the options before the suggest box is built on it.
      oracle.setup(this,options);

      box = new TractionSuggestBox(oracle,textBox);
      box.addSelectionHandler(this);
      box.addOpenHandler(this);
      box.addCloseHandler(this);
      
      activityHandler = new StyleActivityHandler(box.getElement());
      // The initial style is suggest-off; a handler set later through setActivityHandler does not
      // receive this first call.
      off();
      
      box.addKeyDownHandler(this);
      box.addKeyUpHandler(this);
      
      // With the dropdown toggle the box and toggle share a wrapper, which is also the only
      // element focus styles are applied to.
      if (options.getShowDropDown()) {
         dropdown = new SuggestToggle(this);
         suggestWrapper = new FlowPanel();
         suggestWrapper.addStyleName("suggest-wrapper");
         suggestWrapper.add(box);
         suggestWrapper.add(dropdown);
         initWidget(suggestWrapper);
      } else {
         // A null wrapper means no dropdown; setFocusStyle checks for it.
         suggestWrapper = null;
         initWidget(box);
      }

      applyOptions();
   }
   
   private final class InputFocusHandler implements FocusHandler {
      private final boolean showSuggestionsOnFocus;

      private InputFocusHandler(boolean showSuggestionsOnFocus) {
         this.showSuggestionsOnFocus = showSuggestionsOnFocus;
      }

      @Override
      public final void onFocus(FocusEvent event) {
         onFocusTextBox(showSuggestionsOnFocus);
      }
   }
   
   private void applyOptions() {
      ValueBoxBase<String> textbox = box.getValueBox();
      
      textbox.addFocusHandler(new InputFocusHandler(options.getShowSuggestionsOnFocus()));
      
      textbox.addBlurHandler(new BlurHandler(){
         @Override
         public final void onBlur(BlurEvent event) {
            onBlurTextBox();
         }});
      
      if (options.getPopupStyleName() != null) {
         // The base style always precedes the option style, and setPopupStyleName adds the
         // standard popup style before both.
         setPopupStyleName(options.getPopupStyleBase() + " " + options.getPopupStyleName());
      }
      
      if (options.getPlaceholderText() != null) {
         setPlaceholder(options.getPlaceholderText());
      }
      
      TractionSuggestBox.TractionSuggestionDisplay display = box.getTractionDisplay();
      
      if ( options.getNoMatchesText() != null) {
         display.setEmptySuggestionsMessage( options.getNoMatchesText() );
      }
      display.setAutoSelectFirstResult( options.getAutoSelectFirstResult() );
      display.setAutoSelectFirstResultForEmptyQuery( options.getAutoSelectFirstResultEmptyQuery() );
      
      box.setLimit( options.getResultLimit() );
   }

   public FlowPanel getDisplayHeader() {
      return box.getDisplayHeader();
   }
   
   public FlowPanel getDisplayFooter() {
      return box.getDisplayFooter();
   }
   
   public ActivityHandler getActivityHandler() {
      return activityHandler;
   }
   
   /**
    * Sets the action handler to change the dom based on the activity of the suggest box.
    */
   public void setActivityHandler( ActivityHandler activityHandler ) {
      this.activityHandler = activityHandler;
   }
   
   /**
    * Sets the style for the suggestion list popup.
    * 
    * @param styleName the name of the new style
    */
   public void setPopupStyleName( String styleName )
   {
      box.getTractionDisplay().setPopupStyleName("gwt-SuggestBoxPopup " + styleName);
   }
   
   /** */
   public void setPlaceholder(String placeholderText){
      ValueBoxBase<String> textbox = box.getValueBox();
      // A null or blank text removes the attribute instead of setting an empty placeholder.
      if (placeholderText == null || placeholderText.trim().isEmpty()) {
         textbox.getElement().removeAttribute("placeholder");
      } else {
         textbox.getElement().setAttribute("placeholder", placeholderText);
      }
   }
   
   /** */
   public void on()
   {
      activityHandler.onSuggestOn();
   }

   /** */
   public void off()
   {
      activityHandler.onSuggestOff();
   }
   
   /** */
   public void error()
   {
      activityHandler.onSuggestError();
   }

   /** */
   public boolean isSuggestionListShowing() {
      return box.isSuggestionListShowing();
   }
   
   /** */
   public boolean getHighlightResults()
   {
      // HTML results are not highlighted.
      return !oracle.isResultHtml();
   }
   
   /** */
   public TractionSuggestBox getSuggestBox() {
      return box;
   }
   
   /** */
   public boolean isEmpty()
   {
      return box.getText().isEmpty();
   }
   
   /** */
   public boolean isEnabled()
   {
      return box.isEnabled();
   }
   
   /** */
   public void setEnabled( boolean enabled )
   {
      box.setEnabled(enabled);
   }
   
   /** */
   public void clear()
   {
      box.setText("");
   }
   
   /** */
   public void reset()
   {
      clear();
   }
   
   /** */
   public void acceptSuggestion( T value )
   {
      // Builds a suggestion from the current text and the given value and accepts it as if the
      // user picked it.
      box.acceptSuggestion(oracle.newSuggestion(getText(),value), true );
   }

   public void showSuggestionList() {
      box.showSuggestionList();
   }

   /**
    * {@inheritDoc}
    * 
    * hide the suggestion list.
    */
   public void hideSuggestionList() {
      box.hideSuggestionList();
   }
   
   /** 
    * anytime someone clicks this element, the popup is auto-hidden. Good if you have
    * a box that can only move when the popup is not there. For example dragging 
    * popups across the screen
    */
   public void addAutoHidePartner(Element element) {
      box.addAutoHidePartner(element);
   }

   /**
    * {@inheritDoc}
    * 
    * If the suggestion list is showing, then accept the current suggestion
    */
   public void acceptCurrentSuggestion() {
      box.acceptCurrentSuggestion(true);
   }
   
   /** if there is a selection or a first result, accept it */
   private void acceptSelectedSuggestion()
   {
      // A highlighted entry wins; otherwise the oracle's first result is accepted; with neither,
      // nothing happens.
      SuggestOracle.Suggestion currentSelection = box.getTractionDisplay().getCurrentSelection();
      if( currentSelection != null ) {
         box.acceptCurrentSuggestion(true);
      } else if( oracle.getFirstSuggestion() != null ) {
         box.acceptSuggestion(oracle.getFirstSuggestion(), true);
      }
   }

   /**
    * @return the value of the currently-highlighted suggestion, otherwise the first suggestion, otherwise
    * the value currently in the box.
    */
   public String getSelectedValue() {
      SuggestOracle.Suggestion currentSelection = box.getTractionDisplay().getCurrentSelection();
      if ( currentSelection == null ) {
         currentSelection = oracle.getFirstSuggestion();
      }
      if ( currentSelection != null ) {
         return currentSelection.getReplacementString();
      } else {
         return getValue();
      }
   }
   
   /**
    * Registers a handler that receives the result object of the accepted suggestion.
    */
   public HandlerRegistration addSelectionHandler(SelectionHandler<T> handler)
   {
      return addHandler(handler, SelectionEvent.getType());
   }

   /**
    * Re-fires the suggest box selection as a selection of the suggestion's result object.
    */
   public void onSelection( SelectionEvent<SuggestOracle.Suggestion> event )
   {
      // Any outstanding oracle request is cancelled so late results cannot reopen the list after a
      // choice.
      oracle.cancelCurrentRequest();
      SelectionEvent.fire(this, getSelectedSuggestion(event).result);
   }
   
   /** works around the fact that java doesn't cast to type-safe interfaces */
   protected TractionSuggestOracle<T>.Suggestion getSelectedSuggestion( SelectionEvent<SuggestOracle.Suggestion> event ) {
      // The unchecked cast assumes every suggestion in the list comes from this oracle.
      return (TractionSuggestOracle.Suggestion) event.getSelectedItem();
   }

   @Override
   public HandlerRegistration addKeyActionHandler(KeyActionHandler handler) {
      return addHandler(handler, KeyActionEvent.getType());
   }

   /**
    * @inheritDoc
    * 
    * Bubble the event up through the current handlers
    */
   @Override 
   public void onKeyAction(KeyActionEvent event) {
      fireEvent(event);
   }

   /**
    * @inheritDoc
    * 
    * If this is an enter or escape, record an event, but don't actually
    * interfere. Some of the key events in SuggestBox/Display have already
    * performed actions if there were valid results in the list, and we
    * don't want to double-respond in that event.
    * 
    * It would be confusing if pressing escape later cancels out if the user
    * had already intended to accept an item from the list
    */
   @Override
   public void onKeyDown(KeyDownEvent event) {
      // Read before anything else, so the Enter or Escape that just accepted a highlighted entry
      // is not also raised as a key action.
      boolean wasAcceptedWithThisKey = box.getTractionDisplay().wasAboutToAcceptSelection();
      
      if ( !wasAcceptedWithThisKey ) {
         oracle.clearIgnorePendingSuggestionRequest();
      }
      
      if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
         // Enter never reaches the browser default.
         event.preventDefault();
         // A key action for Enter is raised only when the list is hidden and the key did not
         // accept an entry.
         if (!isSuggestionListShowing() && !wasAcceptedWithThisKey ) {
            onKeyAction( new KeyActionEvent( KeyCodes.KEY_ENTER ));
         }
      } else if (event.getNativeKeyCode() == KeyCodes.KEY_ESCAPE) {
         event.preventDefault();
         event.stopPropagation();
         // With the list showing and the option set, Escape only closes it; otherwise Escape
         // becomes a key action.
         if ( isSuggestionListShowing() && options.getHideSuggestionsOnEscape() ) {
            hideSuggestionList();
         } else  {
            onKeyAction( new KeyActionEvent( KeyCodes.KEY_ESCAPE ));
         }
      }
      
   }
   
   /**
    * @inheritDoc
    * 
    * If this is down key, and it's not already showing. Show the suggestor
    */
   @Override
   public void onKeyUp(KeyUpEvent event) {
      // The ignore-pending flag is cleared on every key release.
      oracle.clearIgnorePendingSuggestionRequest();
      
      // Down arrow opens a hidden list, acting like a combobox.
      if ( event.getNativeKeyCode() == KeyCodes.KEY_DOWN &&
            !isSuggestionListShowing() ) {
         showSuggestionList();
      }
   }

   /** */
   public HandlerRegistration addOpenHandler(OpenHandler<SimpleSuggestBox<T, S>> handler)
   {
      return addHandler(handler, OpenEvent.getType());
   }

   /** */
   public HandlerRegistration addCloseHandler(CloseHandler<SimpleSuggestBox<T, S>> handler)
   {
      return addHandler(handler, CloseEvent.getType());
   }

   /** */
   @Override
   public void onOpen(OpenEvent<TractionSuggestBox> event)
   {
      OpenEvent.fire(this,this);
   }

   /** */
   @Override
   public void onClose(CloseEvent<TractionSuggestBox> event)
   {
      // Listeners see the close before any auto-close acceptance fires its selection.
      CloseEvent.fire(this,this,event.isAutoClosed());
      if( event.isAutoClosed() && options.getAcceptOnAutoClose() ) {
         acceptSelectedSuggestion();
      }
      // The remembered first result is dropped on each close so a later accept cannot use stale
      // results.
      oracle.clearFirstSuggestion();
   }

   public final int getTabIndex() {
      return this.box.getTabIndex();
   }

   public final void setTabIndex(int index) {
      this.box.setTabIndex(index);
   }

   public final void setFocus(boolean focused) {
      // Focus is set through GwtUtil.deferSetFocus rather than immediately.
      GwtUtil.deferSetFocus(box,focused);
   }

   public final void setAccessKey(char key) {
      this.box.setAccessKey(key);
   }

   /**
    * Concealed in favor of <code>getValue()</code> and <code>setValue()</code>
    */
   public final String getText() {
      return this.box.getText();
   }

   /**
    * Concealed in favor of <code>getValue()</code> and <code>setValue()</code>
    */
   public final void setText(String text) {
      this.box.setText(text);
   }

   public void selectAll() {
      this.box.getValueBox().selectAll();
   }

   public final int getSelectionLength() {
      return this.box.getValueBox().getSelectionLength();
   }

   public final String getSelectedText() {
      return this.box.getValueBox().getSelectedText();
   }

   public final String getValue() {
      return this.box.getValue();
   }

   public final void setValue(String newValue) {
      this.box.setValue(newValue);
   }

   public final void setValue(String newValue, boolean fireEvents) {
      this.box.setValue(newValue, fireEvents);
   }

   public final HandlerRegistration addValueChangeHandler(
         ValueChangeHandler<String> handler) {
      return this.box.addValueChangeHandler(handler);
   }

   public final HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
      return this.box.addKeyDownHandler(handler);
   }

   public final HandlerRegistration addKeyPressHandler(KeyPressHandler handler) {
      return this.box.addKeyPressHandler(handler);
   }

   public final HandlerRegistration addKeyUpHandler(KeyUpHandler handler) {
      return this.box.addKeyUpHandler(handler);
   }

   public final void applyFocusStyles(boolean applyFocusStyles) {
      this.applyFocusStyles = applyFocusStyles;
      // Resets to the unfocused style whenever the flag changes.
      setFocusStyle(false);
   }

   private final void onFocusTextBox(boolean showSuggestionsOnFocus) {
      // Opens the list on focus only if the option asks and it is not already open.
      if ( showSuggestionsOnFocus && !isSuggestionListShowing() ) {
         showSuggestionList();
      }
      setFocusStyle(true);
   }

   private final void onBlurTextBox() {
      setFocusStyle(false);
   }

   private void setFocusStyle(boolean focused) {
      if (suggestWrapper != null && applyFocusStyles) {
         ElementPanel.toggleStyleName(suggestWrapper.getElement(), "focus", focused);
         ElementPanel.toggleStyleName(suggestWrapper.getElement(), "not-focus", !focused);
      }
   }

   public final S oracle() {
      return oracle;
   }
}
