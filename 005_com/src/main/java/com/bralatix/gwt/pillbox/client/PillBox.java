package com.bralatix.gwt.pillbox.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.bralatix.gwt.regions.client.PillRegion;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.regions.client.event.KeyPressRegionEvent;
import com.bralatix.gwt.regions.client.event.KeyPressRegionHandler;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.controls.MultiSelector;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBox;
import com.bralatix.gwt.traction.client.controls.TractionSuggestOracle;
import com.bralatix.gwt.traction.client.event.HasKeyActionHandlers;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.event.KeyActionHandler;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The text input cursor is implicit, and positioned just before the
 * item at the input index.
 * 
 *
 * @param <T> - the class your suggest oracle provides and getObject() returns.
 * @param <S> - the TractionSuggestOracle class your text box is using.
 * @param <B> - the SimpleSuggestBox<T, S> your pill box uses
 */
@SuppressWarnings("deprecation")
public class PillBox<T, S extends TractionSuggestOracle<T>, B extends SimpleSuggestBox<T, S>> extends Composite
	implements HasKeyActionHandlers, HasValueChangeHandlers<String>, SelectionHandler<T>, ClickHandler, 
		FocusHandler, BlurHandler, KeyDownHandler, KeyActionHandler, ClickRegionHandler<PillRegion>, 
		KeyPressRegionHandler<PillRegion>, Focusable {
	protected final MultiSelector<Pill<T>> selector;
	protected final AutoSizingTextBox<B> textbox;
	protected final B input;
	protected final PillList<AutoSizingTextBox<B>, T> list;
	protected final RegionAwarePanel div = new RegionAwarePanel();
	protected final DisplayValuePairProvider<? super T> pair;
	
	// testing/debugging flag
	protected boolean isTesting = false;

	// if true, a blur event will cause the value in the box to be added.
	// if false, the input is just moved to the end
	protected boolean acceptOnBlur = false;
	
	// in the case of deleting a pill, this flag indicates whether we should
	// set the value into the text box for editing
	protected boolean editValueOnDelete = false;
	
	/**
	 * Handlers are registered on the shared Global event bus, so every pill box sees every pill
	 * region click and key press; the handlers filter with region.isInside(div).
	 */
	public PillBox(B input, DisplayValuePairProvider<? super T> pair) {
		this.input = input;
		this.pair = pair;
		addRegionHandlers();
		
		textbox = new AutoSizingTextBox<B>(input, 50);
		div.add(textbox);
		
		// add our suggestion handler
		input.addSelectionHandler(this);
		
		// richer key handling: enter, escape
		input.addKeyActionHandler(this);
		
		// click to get focus and move cursor at the end
		div.addClickHandler(this);
		
		// pay attention to when our text box loses keyboard focus
		final SuggestBox box = input.getSuggestBox();
		final ValueBoxBase<String> realtextbox =
			box.getValueBox();
		realtextbox.addKeyDownHandler(this);
		realtextbox.addFocusHandler(this);
		realtextbox.addBlurHandler(this);

		// set up our containers
		list = new PillList<AutoSizingTextBox<B>, T>(div, textbox);
		selector = new MultiSelector<Pill<T>>(list);
		selector.addValueChangeHandler(getPillBoxValueChangeHandler());

		addStyleName(div);
		setFocusStyle(false);

		initWidget(div);
	}
	
	/**
	 * Our inner selector broadcasts value changed events when the
	 * list changes, so just convert those to our pill box events
	 *
	 */
	private final ValueChangeHandler<String> getPillBoxValueChangeHandler() {
		return new ValueChangeHandler<String>() {
			@Override public final void onValueChange(ValueChangeEvent<String> event) {
				onPillBoxValueChanged();
			}
		};
	}
	
	/**
	 * Broadcast our own event for pillbox changes
	 */
	private final void onPillBoxValueChanged() {
		ValueChangeEvent.fire(this, getValueData());
	}
	 
	public S oracle() {
		return input.oracle();
	}
	
	public SimpleSuggestBox<T, S> getSuggestBox() {
		return input;
	}
	
	/**
	 * Add the CSS style name from the container object
	 */
	public void addStyleName(UIObject container) {
		// The container argument is ignored here; subclasses may style it.
		div.addStyleName("pillbox");
	}
	
	/**
     * If true, when the input box loses focus it will be accepted into the pill value list.
     */
	public void setAcceptOnBlur(boolean acceptOnBlur) {
		this.acceptOnBlur = acceptOnBlur;
	}
	
	public boolean getAcceptOnBlur() { return acceptOnBlur; }
	
	/**
	 * If the user deletes a pill, set the value as editable text
	 * in the text box.
	 */
	public void setEditValueOnDelete(boolean editValueOnDelete) {
		this.editValueOnDelete = editValueOnDelete;
	}
	
	public boolean getEditValueOnDelete() { return editValueOnDelete; }
	
	/**
	 * Enable/disable testing 
	 */
	public void setTesting(boolean isTesting) {
		this.isTesting = isTesting;
		test();
	}
	
	/**
	 * Test method
	 */
	public void test() { test(-1); }
	
	/**
	 * Test method
	 */
	public void test(int keycode) {
		// output our state to assist with debugging during development
		if(isTesting) {
			final String id = "PillBox-test";
			Panel panel = RootPanel.get(id);
			
			// if we don't have a test panel created yet, do so
			if (panel == null) {
				panel = new FlowPanel();
				panel.getElement().setId(id);
				RootPanel.get().add(panel);
				// Registered only when the panel is first made, so the debug panel refreshes on
				// each value change without duplicate handlers.
				addValueChangeHandler(new ValueChangeHandler<String>() {
					public void onValueChange(ValueChangeEvent<String> event) {
						test();
					}});
			}
			
			panel.getElement().setInnerHTML("<div>" + list.getInputIndex() + "</div>" + 
					"<div>" + list.getSelectedIndex() + "</div>" + 
					"<div>" + SafeHtmlUtils.htmlEscape(String.valueOf(getValueData())) + "</div>" +
					"<div>keycode: " + keycode + "</div>" +
					"<div>suggest list showing: " + input.isSuggestionListShowing() + "</div>");
		}
	}

	public void setupSyncOnFormSubmit() {
		// get the current form from the current element
		Element form = ElementPanel.getParentByTagName(textbox.getElement(), "form");
		
		// if there is a form, add our submit handler
		if(form != null) {
			FormPanel fm = FormPanel.wrap(form);
			fm.addSubmitHandler(new FormPanel.SubmitHandler() {
				@Override public void onSubmit(FormPanel.SubmitEvent event) {
					// Typed text that is not yet a pill is added before the form is sent.
					addRemainder();
				}});
		}
	}

	/**
	 * Override this method to turn typed text into items
	 * @param text
	 * @return the items for the text, or null if the text is not handled
	 */
	public List<? extends T> getTypedItems(String text) {
		return null;
	}
	
	/**
	 * By default just use the pill value as what gets put into the
	 * text box for editing.  However, for some pill boxes you may want to
	 * use the name or something else.
	 */
	public String getEditText(Pill<T> pill) {
		return pill.getValue();
	}
	
	public String getValueData() {
		return selector.getValueData();
	}
	
	public ArrayList<String> getValues() {
		return selector.getValues();
	}
	
	public ArrayList<T> getList() {
		ArrayList<T> ret = new ArrayList<T>();
		ArrayList<Pill<T>> pills = selector.getList();
		for(Pill<T> pill : pills) {
			ret.add(pill.getObject());
		}
		return ret;
	}

	public int getSize() {
		return selector.getItemCount();
	}
	
	public boolean isEmpty() {
		return selector.isEmpty();
	}
	
	/**
	 * An external class can put items in a pill box if they know what
	 * the pill value is and therefore can create the correct objects from 
	 * those values.
	 * 
	 * Put the given item from the object type in the list at the currently 
	 * active cursor.
	 */
	public void add(T item) {
		// get rid of any text that's in the box already
		textbox.setText("");

		List<T> expanded = getExpandedItemsForAdd(item);
		// A null expansion means the item becomes one pill as it is.
		if(expanded == null) {
			addImpl(createNewPill(item));
		}
		else
		{
			for(T subItem : expanded) {
				addImpl(createNewPill(subItem));
			}
		}
	}
	
	/**
	 * Override this to get a list of elements from the item being added.
	 * This reduces the incoming item to several pills.
	 */
	protected List<T> getExpandedItemsForAdd(T item) {
		return null;
	}
	
	private final void addImpl(Pill<T> pill) {
		// Pills always go in at the cursor, and the cursor moves past them, so repeated adds keep
		// their order.
		selector.insert(list.getInputIndex(), pill, false);
	}
	
	protected Pill<T> createNewPill(T item) {
		return new Pill<T>(item, pair.getDisplayHtml(item), pair.getValue(item));
	}
	
	/**
	 * If the value of the text box isn't blank, then add the remainder to the 
	 * list as typed items.
	 */
	protected void addRemainder() {
		String remainder = textbox.getText();
		if(GwtUtil.isNotBlank(remainder)) {
			List<? extends T> items = getTypedItems(remainder);
			// A null result means the text is not handled, so it stays in the box.
			if(items != null) {
				addTypedItems(items);
			}
		}
	}
	
	/**
	 * 
	 * Put the given pill back in the text box for editing, removing it from the list.
	 * An external class could do this if it knows what element or elements must be
	 * edited.
	 * @param index
	 */
	public void edit(int index) {
		// -1 is treated as "nothing to edit" and ignored.
		if(index != -1) {
			Pill<T> removed = selector.remove(index);
			list.setInputIndex(index);
			textbox.setText(getEditText(removed));
			// Focus comes before showing suggestions so the list opens against the focused box.
			list.setInputFocus(true);
			input.showSuggestionList();
		}
	}
	
	/**
	 * Clear the text box and the list of pills, making this a blank state.
	 */
	public void clear() {
		textbox.setText("");
		selector.clear();
	}
	
	/**
	 * Clear any existing objects and set this list as the current items.
	 * @param items
	 */
	public void set(ArrayList<T> items) {
		clear();
		if(items != null) {
			for(T item : items) {
				add(item);
			}
		}
	}

    /**
     * Update the name display for each item from the display value pair provider
     */
	public void refresh() {
		// refresh any name values
		ArrayList<Pill<T>> list = selector.getList();
		for(Pill<T> pill : list) {
			T cur = pill.getObject();
			pill.setName(pair.getDisplayText(cur));
		}
	}

	/**
	 * Move the input line to the end without giving it focus
	 */
	public void moveInputToEnd() {
		list.moveInputToEnd();
	}
	
	/**
	 * Move the input line to the end and give it focus
	 */
	public  void moveInputToEndAndFocus() {
		list.moveInputToEnd();
		list.clearSelection();
		list.setInputFocus(true);
	}

	@Override
	public void onSelection(SelectionEvent<T> event) {
		// the suggest listener is hooked up above
		T item = event.getSelectedItem();
		add(item);
	}
	
	/**
	 * Toggle the style
	 * @param focus
	 */
	private void setFocusStyle(boolean focus) {
		ElementPanel.toggleStyleName(div.getElement(), "focus", focus);
		ElementPanel.toggleStyleName(div.getElement(), "not-focus", !focus);
	}

	@Override
	public void onFocus(FocusEvent event) {
		// set focus on the current region panel so we can get keyboard events
		div.setCurrentRegionPanel();
		setFocusStyle(true);
	}

	@Override
	public void onBlur(BlurEvent event) {
		// when we lose focus, don't consume the text unless
		// option is set
		if (!input.isSuggestionListShowing() && !ignoreNextBlur) {
			setFocusStyle(false);
			
			if(acceptOnBlur) {
				addRemainder();
			}
			else {
				moveInputToEnd();
			}
		}
		// Cleared after every blur so only one blur is ever skipped.
		ignoreNextBlur = false;
	}
	
	// When the PillBox gets mousedown, block the next blur event from processing.
	private boolean ignoreNextBlur;

	private HandlerRegistration clickRegionRegistration;
	private HandlerRegistration keyPressRegionRegistration;

	@Override
	protected void onLoad() {
		super.onLoad();
		addRegionHandlers();
	}

	private void addRegionHandlers() {
		if (clickRegionRegistration == null) {
			clickRegionRegistration = Global.events.addHandler(PillRegion.events.CLICK, this);
		}
		if (keyPressRegionRegistration == null) {
			keyPressRegionRegistration = Global.events.addHandler(PillRegion.events.KEYPRESS, this);
		}
	}

	@Override
	protected void onUnload() {
		if (clickRegionRegistration != null) {
			clickRegionRegistration.removeHandler();
			clickRegionRegistration = null;
		}
		if (keyPressRegionRegistration != null) {
			keyPressRegionRegistration.removeHandler();
			keyPressRegionRegistration = null;
		}
		super.onUnload();
	}
	
	@Override
	public void onBrowserEvent(Event event) {
		// A mousedown inside the box blurs the text box before the click lands; the flag keeps
		// onBlur from committing or moving the input in that case.
		if (DOM.eventGetType(event) == Event.ONMOUSEDOWN) {
			ignoreNextBlur = true;
		}
		if (DOM.eventGetType(event) == Event.ONMOUSEUP) {
			ignoreNextBlur = false;
		}
		super.onBrowserEvent(event);
	}

	/**
	 * Did the user click on the input or one of the pills?  If they clicked
	 * on a pill we don't want to do anything since they may be wanting to
	 * do something like a double-click.
	 */
	protected boolean isInputTarget(ClickEvent e) {
		// this code is JavaScript specific
		NativeEvent ne = e.getNativeEvent();
		EventTarget target = ne.getEventTarget();
		if (Element.is(target)) {
			Element elm = Element.as(target);
			// Only a click on the text input itself counts; clicks on pills or the background do
			// not.
			return "INPUT".equalsIgnoreCase(elm.getTagName());
		}
		return false;
	}
	
	@Override
	public void onClick(ClickEvent click) {
		// only do this if the user hit the background
		if(!isInputTarget(click)) {
			moveInputToEndAndFocus();
		}
	}
	
	@Override
	public void onKeyDown(KeyDownEvent event) {
		switch(event.getNativeKeyCode()) {
		case KeyCodes.KEY_LEFT:
		// 63234 and 63235 are also handled as left and right arrow key codes, alongside the
		// standard ones.
		case 63234:
			left(event);
			break;
		case KeyCodes.KEY_RIGHT:
		case 63235:
			right(event);
			break;
		case KeyCodes.KEY_BACKSPACE:
			delete(event);
			break;
		}
		// set focus on the current region panel so we can get keyboard events
		div.setCurrentRegionPanel();
		test(event.getNativeEvent().getKeyCode());
 	}

	@Override
	public void onKeyAction(KeyActionEvent event) {
		final String text = input.getValue();
		// Enter with typed items and Escape with typed text are handled here; anything else goes
		// on to outside KeyActionHandlers.
		boolean checkMore = true;

		// only do this if there is something in the text box
		if(GwtUtil.isNotBlank(text)) {
			if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
				List<? extends T> items = getTypedItems(text);
				if(items != null) {
					addTypedItems(items);
					checkMore = false;
				}
			}
			else if(event.getNativeKeyCode() == KeyCodes.KEY_ESCAPE) {
				input.clear();
				checkMore = false;
			}
		}
		
		// check if a controller will do anything with this
		if(checkMore) {
			fireKeyActionEvent(event);
		}
	}
	
	/**
	 * First see if the item needs text expansion
	 * @param items
	 */
	private final void addTypedItems(List<? extends T> items) {
		for(T item : items) {
			// Typed suggestions are turned into items again from their raw text; one whose text
			// gives null adds nothing.
			if(item instanceof TractionSuggestOracle.NewTypedSuggestion) {
				@SuppressWarnings("rawtypes")
				List<? extends T> subItems = 
					getTypedItems(((TractionSuggestOracle.NewTypedSuggestion)item).getTypedText());
				if(subItems != null) {
					for(T subItem : subItems) {
						add(subItem);
					}
				}
			}
			else
			{
				add(item);
			}
		}
	}

	/**
	 * Fires the KeyActionEvent using the registered handler manager.
	 * @param event
	 */
	public void fireKeyActionEvent(KeyActionEvent event) {
		fireEvent(event);
	}
	
	/**
	 * Move left through the pill box.
	 * @param event
	 */
	protected void left(DomEvent<?> event) {
		int selectedIndex = list.getSelectedIndex();
		// With a pill selected, left puts the cursor just before that pill.
		if(selectedIndex != -1) {
			list.setInputIndex(selectedIndex);
		}
		else
		{
			// only handle left when the text box is empty
			if(input.isEmpty() && 
			   list.getInputIndex() > 0) {
				input.hideSuggestionList();
				list.setSelected(list.getInputIndex() - 1, true);
				list.setInputFocus(false);
				if(event != null) {
					event.preventDefault();
					event.stopPropagation();
				}
			}
		}
	}
	
	/**
	 * Move right through the pill box.  
	 * @param event
	 */
	protected void right(DomEvent<?> event) {
		int selectedIndex = list.getSelectedIndex();
		if(selectedIndex != -1) {
			// With a pill selected, right puts the cursor just after that pill.
			list.setInputIndex(selectedIndex + 1);
		}
		else
		{
			// only handle right when the text box is empty
			if(input.isEmpty() &&
			   list.getInputIndex() < list.getSize()) {
				input.hideSuggestionList();
				list.setSelected(list.getInputIndex(), true);
				list.setInputFocus(false);
				if(event != null) {
					event.preventDefault();
					event.stopPropagation();
				}
			}
		}
	}

	/**
	 * Handles a backspace: deletes the selected pill, or moves left
	 * when nothing is selected.
	 *
	 * @param event
	 */
	protected void delete(DomEvent<?> event) {
		// if there is a selection, delete it
		int selectedIndex = list.getSelectedIndex();
		if(selectedIndex != -1) {
			final Pill<T> removed = selector.remove(selectedIndex);
			// The cursor takes the removed pill's slot, so typing goes back where the pill was.
			list.setInputIndex(selectedIndex);
			list.setInputFocus(true);

			// Put the editable text for the removed pill in the text box if 
			// the flag is set
			if(removed != null && editValueOnDelete) {
		        // Deferred so the text is set after the backspace key finishes; set right away,
		        // the same key would remove a character from it.
		        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
		          @Override
		          public void execute() {
					  textbox.setText(getEditText(removed));
					  input.selectAll();
		          }
		        });
			}
			
			if(event != null) {
				event.preventDefault();
				event.stopPropagation();
			}
		}
		else
		{
			// otherwise, simulate left button
			left(event);
		}
	}
	
	// == REGION STUFF ==
	
	/**
	 * If the click occurs inside this pill box, delete the pill when its
	 * 'x' icon was hit, otherwise take focus off the input.
	 */
	@Override
	public void onClick(ClickRegionEvent<PillRegion> event) {
		PillRegion region = event.getRegion();

		if(region.isInside(div)) {
			// delete(null) acts on the selected pill, so the clicked pill is selected first.
			if(isDeleteIcon(DOM.eventGetTarget(event.getEvent()))) {
				list.setSelected(region, true);
				delete(null);
			}
			else
			{
				list.setInputFocus(false);
			}
			test();
		}
	}
	
	/**
	 * Returns true if the target is the pill's 'x' icon.
	 */
	private boolean isDeleteIcon(Element target) {
		// TODO better way to determine if we hit the 'x' icon?
		return "x".equals(target.getClassName());
	}

	@Override
	public void onKeyPress(KeyPressRegionEvent<PillRegion> event) {
		PillRegion region = event.getRegion();
		if(region.isInside(div)) {

			NativeEvent ne = event.getEvent();
			
			switch(ne.getKeyCode()) {
			case KeyCodes.KEY_BACKSPACE:
				// The event passed is null because delete only calls preventDefault on DOM events;
				// this region event is stopped here instead.
				delete(null);
				event.stopPropagation();
				break;
			case KeyCodes.KEY_LEFT:
			case 63234:
				// user is moving left through the cursor
				input.hideSuggestionList();
				// With no pill selected getSelectedIndex() gives -1, and setInputIndex(-1) is not
				// guarded against.
				list.setInputIndex(list.getSelectedIndex());
				event.stopPropagation();
				break;
			case KeyCodes.KEY_RIGHT:
			case 63235:
				// user is moving right through the cursor
				input.hideSuggestionList();
				list.setInputIndex(list.getSelectedIndex() + 1);
				event.stopPropagation();
				break;
			}
			test(ne.getKeyCode());
		}
	}
	
	
	// == ADDITIONAL BOILERPLATE FOR WIDGET INTERFACES WE SUPPORT ==
	
	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}
	
	@Override
	public HandlerRegistration addKeyActionHandler(KeyActionHandler handler) {
		return addHandler(handler, KeyActionEvent.getType());
	}

	@Override
	public void setTabIndex(int index) {
		textbox.setTabIndex(index);
	}

	@Override
	public int getTabIndex() {
		// Always 0, whatever was set through setTabIndex.
		return 0;
	}

	@Override
	public void setAccessKey(char key) {
	}

	@Override
	public void setFocus(boolean focused) {
		textbox.setFocus(focused);
	}

	/**
	 * Returns the suggest box input.
	 * @return
	 */
	public B getInput() {
		return input;
	}

}
