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

public class PillBox<
		T,
		S extends TractionSuggestOracle<T>,
		B extends SimpleSuggestBox<T, S>
> 	extends Composite
	implements 
		HasKeyActionHandlers, 
		HasValueChangeHandlers<String>,
		SelectionHandler<T>, 
		ClickHandler,
		FocusHandler,
		BlurHandler,
		KeyDownHandler,
		KeyActionHandler,
		ClickRegionHandler<PillRegion>,
		KeyPressRegionHandler<PillRegion>,
		Focusable {

	protected final MultiSelector<Pill<T>> selector;
	protected final AutoSizingTextBox<B> textbox;
	protected final B input;
	protected final PillList<AutoSizingTextBox<B>, T> list;
	protected final RegionAwarePanel div = new RegionAwarePanel();

	// used to convert objects to strings
	protected final DisplayValuePairProvider<? super T> pair;

	protected boolean isTesting = false;
	protected boolean acceptOnBlur = false;
	protected boolean editValueOnDelete = false;
	
	public PillBox(B input, DisplayValuePairProvider<? super T> pair) {
		this.input = input;
		this.pair = pair;

		// observe pill region events
		registerRegionHandlers();

		this.textbox = new AutoSizingTextBox<B>(this.input, 50);
		this.div.add(this.textbox);

		// listen for key and selection events
		this.input.addSelectionHandler(this);
		this.input.addKeyActionHandler(this);

		this.div.addClickHandler(this);
		SuggestBox box = this.input.getSuggestBox();
		ValueBoxBase<String> realtextbox = box.getValueBox();

		// these key events have to come from the textbox
		realtextbox.addKeyDownHandler(this);
		realtextbox.addFocusHandler(this);
		realtextbox.addBlurHandler(this);

		this.list = new PillList<AutoSizingTextBox<B>, T>(this.div, textbox);

		// The selector owns the pills and fires value changes; each is passed on as this widget's
		// own ValueChangeEvent carrying getValueData().
		this.selector = new MultiSelector<Pill<T>>(list);
		this.selector.addValueChangeHandler(getPillBoxValueChangeHandler());

		addStyleName(this.div);
		setFocusStyle(false);
		initWidget(this.div);
	}

	private HandlerRegistration regionClickRegistration;
	private HandlerRegistration regionKeyPressRegistration;

	private void registerRegionHandlers() {
		if (this.regionClickRegistration == null) {
			this.regionClickRegistration = Global.events.addHandler(PillRegion.events.CLICK, this);
		}
		if (this.regionKeyPressRegistration == null) {
			this.regionKeyPressRegistration = Global.events.addHandler(PillRegion.events.KEYPRESS, this);
		}
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		registerRegionHandlers();
	}

	@Override
	protected void onUnload() {
		if (this.regionClickRegistration != null) {
			this.regionClickRegistration.removeHandler();
			this.regionClickRegistration = null;
		}
		if (this.regionKeyPressRegistration != null) {
			this.regionKeyPressRegistration.removeHandler();
			this.regionKeyPressRegistration = null;
		}
		super.onUnload();
	}

	private final ValueChangeHandler<String> getPillBoxValueChangeHandler() {
		return new ValueChangeHandler<String>() {
			@Override
			public final void onValueChange(ValueChangeEvent<String> event) {
				onPillBoxValueChanged();
			}
		};
	}

	private final void onPillBoxValueChanged() {
		ValueChangeEvent.fire(this, getValueData());
	}

	@SuppressWarnings("unchecked")
	public S oracle() {
		return this.input.oracle();
	}
	
	public SimpleSuggestBox<T, S> getSuggestBox() {
		return this.input;
	}

	/**
	 * The container argument is ignored; the style name always goes on div.
	 */
	public void addStyleName(UIObject container) {
		this.div.addStyleName("pillbox");
	}
	
	public void setAcceptOnBlur(boolean acceptOnBlur) {
		this.acceptOnBlur = acceptOnBlur;
	}
	
	public boolean getAcceptOnBlur() {
		return this.acceptOnBlur;
	}
	
	public void setEditValueOnDelete(boolean editValueOnDelete) {
		this.editValueOnDelete = editValueOnDelete;
	}
	
	public boolean getEditValueOnDelete() {
		return this.editValueOnDelete;
	}
	

	public void setTesting(boolean isTesting) {
		this.isTesting = isTesting;
		this.test();
	}

	/**
	 * Displays debugging information in a div with id "PillBox-test" in RootPanel
	 * (only if isTesting is true)
	 */
	public void test() {
		this.test(-1);
	}

	/**
	 * A test method that provides some information on the internal state of
	 * the list and the destination input value
	 * also optionally provides some information on a key event
	 * 
	 * @param keycode the key code to display, or -1
	 */
	public void test(int keycode) {
		if (this.isTesting) {
			String id = "PillBox-test";
			Panel panel = RootPanel.get(id);
			// The panel is created once per page, and only then is the refresh listener added, so
			// repeated test calls do not stack listeners.
			if (panel == null) {
				panel = new FlowPanel();
				panel.getElement().setId(id);
				RootPanel.get().add(panel);
				
				// display in listener too
				this.addValueChangeHandler(new ValueChangeHandler<String>() {
					public void onValueChange(ValueChangeEvent<String> event) {
						test();
					}
				});
			}
			
			panel.getElement().setInnerHTML(
					"<div>" +
					this.list.getInputIndex() + 
					"</div><div>" +
					this.list.getSelectedIndex() +
					"</div><div>" +
					this.getValueData() +
					"</div><div>keycode: " + keycode + 
					"</div><div>suggest list showing: " + 
					this.input.isSuggestionListShowing() +
					"</div>"
			);
		}
	}

	/**
	 * Called to add a listener to the form and sync the data
	 */
	public void setupSyncOnFormSubmit() {
		Element form = ElementPanel.getParentByTagName(
				this.textbox.getElement(), "form");

		if (form != null) {
			FormPanel fm = FormPanel.wrap(form);
			fm.addSubmitHandler(new FormPanel.SubmitHandler() {
				public void onSubmit(FormPanel.SubmitEvent event) {
					addRemainder();
				}
			});
		}
	}
	
	/**
	 * When the textbox IME return value isn't part of the suggestions,
	 * convert the remaining data in the textbox to a list of typed
	 * items to add
	 * 
     * @param text the text in the textbox
	 * @return a list of items from the text
	 */
	public List<? extends T> getTypedItems(String text) {
		// by default, just return null
		return null;
	}
	
	public String getEditText(Pill<T> pill) {
		// Subclasses can override this to choose the text restored when a pill is edited or
		// deleted with editValueOnDelete on.
		return pill.getValue();
	}

	public String getValueData() {
		return this.selector.getValueData();
	}

	public ArrayList<String> getValues() {
		return this.selector.getValues();
	}

	public ArrayList<T> getList() {
		ArrayList<T> ret = new ArrayList<T>();
		ArrayList<Pill<T>> pills = this.selector.getList();
		for (Pill<T> pill : pills) {
			ret.add(pill.getObject());
		}
		return ret;
	}

	public int getSize() {
		return this.selector.getItemCount();
	}

	public boolean isEmpty() {
		return this.selector.isEmpty();
	}

	public void add(T item) {
		// clear out any text that was being entered
		this.textbox.setText("");

		// A null expansion adds the item as one pill; otherwise each sub-item becomes its own
		// pill, and an empty list adds nothing.
		List<T> expanded = getExpandedItemsForAdd(item);
		if (expanded == null) {
			addImpl(createNewPill(item));
		} else {
			for (T subItem : expanded) {
				addImpl(createNewPill(subItem));
			}
		}
	}
	
	protected List<T> getExpandedItemsForAdd(T item) {
		// by default just return null
		return null;
	}

	private final void addImpl(Pill<T> pill) {
		// Pills are inserted at the input's position, so adding several in turn keeps their order
		// ahead of the input.
		this.selector.insert(this.list.getInputIndex(), pill, false);
	}

	protected Pill<T> createNewPill(T item) {
		return new Pill<T>(item, this.pair.getDisplayHtml(item), this.pair
				.getValue(item));
	}

	/**
	 * Adds whatever is still in the textbox as an item, finalizing whatever is
	 * in the field.
	 */
	protected void addRemainder() {
		String remainder = this.textbox.getText();
		// Blank text adds nothing; subclasses must override getTypedItems, since the default
		// returns null and drops the text.
		if (GwtUtil.isNotBlank(remainder)) {
			// we're not restricting to values in the suggestion list, so
			// get a new item object for the text in the textbox
			List<? extends T> items = getTypedItems(remainder);
			// add it if we have one
			if (items != null) {
				addTypedItems(items);
			}
		}
	}

	/**
	 * Removes the pill at the given index and puts its edit text
	 * back into the textbox
	 * 
	 * @param index the index of the pill to edit, or -1 for none
	 */
	public void edit(int index) {
		// -1 means no pill, and then nothing changes; otherwise the pill is removed, the input
		// takes its place, and the pill's edit text is put back in for editing.
		if (index != -1) {
			Pill<T> removed = this.selector.remove(index);
			this.list.setInputIndex(index);
			this.textbox.setText(this.getEditText(removed));
			this.list.setInputFocus(true);
			this.input.showSuggestionList();
		}
	}

	public void clear() {
		this.textbox.setText("");
		this.selector.clear();
	}

	public void set(ArrayList<T> items) {
		this.clear();

		if (items != null) {
			for (T item : items) {
				this.add(item);
			}
		}
	}

	/**
	 * Refreshes the current displayed list by calling
	 * pair.getDisplayText() for each item in the list
	 */
	public void refresh() {
		ArrayList<Pill<T>> list = this.selector.getList();
		for (Pill<T> pill : list) {
			T cur = pill.getObject();
			pill.setName(this.pair.getDisplayText(cur));
		}
	}

	public void moveInputToEnd() {
		this.list.moveInputToEnd();
	}

	public void moveInputToEndAndFocus() {
		this.list.moveInputToEnd();
		this.list.clearSelection();
		this.list.setInputFocus(true);
	}

	@Override
	public void onSelection(SelectionEvent<T> event) {
		T item = event.getSelectedItem();
		this.add(item);
	}
	
	private void setFocusStyle(boolean focus) {
		ElementPanel.toggleStyleName(this.div.getElement(), "focus", focus);
		ElementPanel.toggleStyleName(this.div.getElement(), "not-focus", !focus);
	}

	@Override
	public void onFocus(FocusEvent event) {
		// simulate being clicked in the parent region panel (this one)
		this.div.setCurrentRegionPanel();
		setFocusStyle(true);
	}
	
	private boolean ignoreNextBlur;
	@Override
	public void onBlur(BlurEvent event) {
		// While the suggestion list is showing, the blur comes from the list taking focus, so
		// focus styling and input placement are left untouched.
		if (!this.input.isSuggestionListShowing()) {
			// need to ignore the blur caused by the display of
			// the suggestion list, since it does a deferred hide 
			// when it loses focus to the textbox
			if (!ignoreNextBlur) {
				setFocusStyle(false);
				
				if (this.acceptOnBlur) {
					this.addRemainder();
				} else {
					this.moveInputToEnd();
				}
			}
		}
		// Always reset, so a mousedown mark never outlives the single blur it was meant to
		// suppress.
		ignoreNextBlur = false;
	}
	
	// capture mousedown so we can figure out if the next
	// onBlur is the one resulting from mousedown 
	// or it's what we want (mousedown on the suggestion
	// list causes blur followed by mouseup)
	@Override
	public void onBrowserEvent(Event event) {
		if (DOM.eventGetType(event) == Event.ONMOUSEDOWN) {
			// A mousedown anywhere in this widget marks the next blur as one to ignore, and
			// mouseup clears the mark; onBlur always resets it, so it covers at most one blur.
			this.ignoreNextBlur = true;
		}
		
		if (DOM.eventGetType(event) == Event.ONMOUSEUP) {
			this.ignoreNextBlur = false;
		}
	
		super.onBrowserEvent(event);
	}
	
	protected boolean isInputTarget(ClickEvent e) {
		NativeEvent ne = e.getNativeEvent();
		EventTarget target = ne.getEventTarget();
		if (Element.is(target)) {
			Element elm = Element.as(target);
			return "INPUT".equalsIgnoreCase(elm.getTagName());
		}
		return false;
	}

	@Override
	public void onClick(ClickEvent click) {
		// Clicks on the text input itself are left alone so caret placement works; a click
		// anywhere else in the box sends the input to the end and focuses it.
		if (!isInputTarget(click)) {
			moveInputToEndAndFocus();
		}
	}

	@Override
	public void onKeyDown(KeyDownEvent event) {
		switch (event.getNativeKeyCode()) {
			case KeyCodes.KEY_BACKSPACE:
				this.delete(event);
				break;
			case KeyCodes.KEY_LEFT:
			// Some WebKit browsers report arrow keys as private-use key codes instead of the
			// standard ones, so both codes are matched; the same pair is matched in onKeyPress.
			case 63234: // WEBKIT
				this.left(event);
				break;
			case KeyCodes.KEY_RIGHT:
			case 63235: // WEBKIT
				this.right(event);
				break;
		}
		this.div.setCurrentRegionPanel();
		test(event.getNativeEvent().getKeyCode());
	}

	/**
	 * We need to intercept KeyActionEvents because if there's
	 * a value in the textbox, we should turn it into items
	 * instead of passing on the key-action
	 */
	@Override
	public void onKeyAction(KeyActionEvent event) {
		boolean handled = false;
		String text = this.input.getValue();
		
		// Blank text never produces items, so Enter and Escape on an empty input always pass
		// through to listeners.
		if (GwtUtil.isNotBlank(text)) {
			if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
				// attempt to turn it into items
				List<? extends T> items = getTypedItems(text);

				// Enter is consumed only when getTypedItems returns items; with the default null,
				// Enter is forwarded as a key action even when text is present.
				if (items != null) {
					// it is now handled, so don't forward the KeyActionEvent
					handled = true;
					addTypedItems(items);
				}
			} else if (event.getNativeKeyCode() == KeyCodes.KEY_ESCAPE) {
				// clear the typed text
				this.input.clear();
				handled = true;
			}
		}

		// if it wasn't handled above, then just forward it
		if (!handled) {
			fireKeyActionEvent(event);
		}
	}
	
	private final void addTypedItems(List<? extends T> items) {
		for (T item : items) {
			// handle if the item is marked as an item that needs enumeration
			if (item instanceof TractionSuggestOracle.NewTypedSuggestion) {
				List<? extends T> subItems = getTypedItems(((TractionSuggestOracle.NewTypedSuggestion)item).getTypedText());
				if (subItems != null) {
					for (T subItem : subItems) {
						this.add(subItem);
					}
				}
			} else {
				this.add(item);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.bralatix.gwt.traction.client.event.HasKeyActionHandlers#fireKeyActionEvent(com.bralatix.gwt.traction.client.event.KeyActionEvent)
	 */
	public void fireKeyActionEvent(KeyActionEvent event) {
		fireEvent(event);
	}

	protected void left(DomEvent<?> event) {
		int selectedIndex = this.list.getSelectedIndex();
		if (selectedIndex != -1) {
			this.list.setInputIndex(selectedIndex);
		} else if (this.input.isEmpty()
				&& this.list.getInputIndex() > 0) {
			this.input.hideSuggestionList();
			// The pill just before the input becomes selected and the input loses focus, so the
			// next backspace or arrow acts on that pill; only done when the input is empty and not
			// already at the start.
			this.list.setSelected(this.list.getInputIndex() - 1, true);
			this.list.setInputFocus(false);
			if (event != null) {
				event.preventDefault();
				event.stopPropagation();
			}
		}
	}
	
	protected void right(DomEvent<?> event) {
		int selectedIndex = this.list.getSelectedIndex();
		if (selectedIndex != -1) {
			// Placing the input at selectedIndex + 1 puts it just after the selected pill; left
			// uses selectedIndex to put it just before.
			this.list.setInputIndex(selectedIndex+1);
		} else if (this.input.isEmpty()
				&& this.list.getInputIndex() < this.list.getSize()) {
			this.input.hideSuggestionList();
			// The pill at the input's own index is the one to its right, so it is selected without
			// subtracting one.
			this.list.setSelected(this.list.getInputIndex(), true);
			this.list.setInputFocus(false);
			if (event != null) {
				event.preventDefault();
				event.stopPropagation();
			}
		}
	}

	protected void delete(DomEvent<?> event) {
		int selectedIndex = this.list.getSelectedIndex();
		if (selectedIndex != -1) {
			final Pill<T> removed = this.selector.remove(selectedIndex);
			this.list.setInputIndex(selectedIndex);
			this.list.setInputFocus(true);
			if (removed != null && this.editValueOnDelete) {
				// Deferred so the edit text is written after the key event finishes; set directly,
				// the backspace that triggered it could be applied to the new text and remove its
				// last character.
				Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
					@Override
					public void execute() {
						textbox.setText(getEditText(removed));
						input.selectAll();
					}
				});
			}
			// Stops the browser from treating backspace as navigation or editing once a pill has
			// been consumed; event is null when called from a region event, so this is skipped.
			if (event != null) {
				event.preventDefault();
				event.stopPropagation();
			}
		} else {
			// With no pill selected, backspace behaves like moving left, so the first press
			// selects the pill before the input and a second press deletes it.
			this.left(event);
		}
	}

	@Override
	public void onClick(ClickRegionEvent<PillRegion> event) {
		PillRegion region = event.getRegion();
		// Pill region events come through the shared Global.events bus, so regions that belong to
		// other pill boxes are filtered out here.
		if (region.isInside(this.div)) {
			// A click on an element with class "x" selects that pill and deletes it as if
			// backspace were pressed; any other click on a pill only takes focus from the input.
			if (isDeleteIcon(event.getTarget())) {
				this.list.setSelected(region, true);
				this.delete(null);
			} else {
				this.list.setInputFocus(false);
			}
			this.test();
		}
	}
	
	private boolean isDeleteIcon(Element target) {
		return "x".equals(target.getClassName());
	}

	@Override
	public void onKeyPress(KeyPressRegionEvent<PillRegion> event) {
		PillRegion region = event.getRegion();
		if (region.isInside(this.div)) {
			switch (event.getKeyCode()) {
				// default is listed first but matches only unlisted key codes; the order of the
				// cases does not change which branch runs.
				default:
					break;
				case KeyCodes.KEY_BACKSPACE:
					this.delete(null);
					event.markHandledAndStopPropagation();
					break;
				case KeyCodes.KEY_LEFT:
				case 63234: // WEBKIT
					this.input.hideSuggestionList();
					// With a pill selected, left moves the input before it and right moves it
					// after it; markHandledAndStopPropagation keeps other region handlers from
					// acting on the same key.
					this.list.setInputIndex(this.list.getSelectedIndex());
					event.markHandledAndStopPropagation();
					break;
				case KeyCodes.KEY_RIGHT:
				case 63235: // WEBKIT
					this.input.hideSuggestionList();
					this.list.setInputIndex(this.list.getSelectedIndex()+1);
					event.markHandledAndStopPropagation();
					break;
			}
			this.test(event.getKeyCode());
		}
	}

	@Override
	public HandlerRegistration addValueChangeHandler(
			ValueChangeHandler<String> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}

	@Override
	public HandlerRegistration addKeyActionHandler(KeyActionHandler handler) {
		return addHandler(handler, KeyActionEvent.getType());
	}
	
	@Override
	public void setTabIndex(int index) {
		this.textbox.setTabIndex(index);
	}

	@Override
	public int getTabIndex() {
		// Always 0, whatever setTabIndex was given, since the index is set on the inner textbox.
		return 0;
	}

	@Override
	public void setAccessKey(char key) {
		// doesn't do anything
	}

	@Override
	public void setFocus(boolean focused) {
		this.textbox.setFocus(focused);
	}
	
	public B getInput() {
		return this.input;
	}

}
