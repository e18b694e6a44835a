/*
 * Turns a set of anchors into a single-choice selector. add pairs each anchor with a value by list
 * position and hooks one shared click handler. A click looks up the anchor's index, moves the
 * "selected" style to it and fires a ValueChangeEvent. setValue selects by value instead and fires
 * only when asked. selectedIndex is the shared state, and -1 means nothing is selected.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HasValue;

import java.util.ArrayList;

/**
 * Group of anchors acting as toggle buttons; the clicked anchor gets the "selected" style
 * and its associated value becomes the group's value.
 *
 * @param <T> what's being chosen from 
 */
public class ToggleButtonGroup<T> implements HasValue<T> {

	/**
	 * Until a handler is added this stays null, and fireEvent then drops events silently.
	 */
	private HandlerManager handlerManager;	// created lazily, when first needed
	
	/**
	 * values and anchors are parallel lists: index i of one belongs to index i of the other, which
	 * add keeps true by appending to both.
	 */
	private final ArrayList<T> values = new ArrayList<T>();
	private final ArrayList<Anchor> anchors = new ArrayList<Anchor>();
	private int selectedIndex = -1;
	
	private final Click click = new Click(); // single instance serves all widgets group
	
	public void add(Anchor anchor, T value){
		anchors.add(anchor);
		values.add(value);
		anchor.addClickHandler(click);
	}
	
	private final class Click implements ClickHandler{
		@Override
		public void onClick(ClickEvent event) {
			// A source not in the group gives -1, which clears the selection. The event fires even
			// when the already selected anchor is clicked again.
			setSelectedIndex(findAnchorIndex((Anchor) event.getSource()));
			fireValueChangeEvent();
		}
	};

	private void setSelectedIndex(int index){
		// Only the previously selected anchor loses the style; -1 means no anchor had it.
		if (selectedIndex != index && selectedIndex != -1){
			anchors.get(selectedIndex).removeStyleName("selected");
		}
		selectedIndex = index;
		if (selectedIndex != -1){
			anchors.get(selectedIndex).addStyleName("selected");
		}
	}
	
	private int findAnchorIndex(Anchor anchor){
		for (int i = 0; i < anchors.size(); i++) {
			// Identity comparison, since the click source is the registered widget itself.
			if (anchor == anchors.get(i)){
				return i;
			}
		}
		return -1;	// not found
	}
	
	private int findValueIndex(T value){
		for (int i = 0; i < values.size(); i++) {
			// Null-aware equals; with duplicate values the first match wins.
			if (value == null ? values.get(i) == null : value.equals(values.get(i))){
				return i;
			}
		}
		return -1;	// not found
	}

	private void fireValueChangeEvent() {
		ValueChangeEvent.fire(this, getValue());
	}
	
	//--[ implements HasValue<T> ]--------------------------------------------------------------
	
	// null when nothing is selected
	public T getValue(){
		return (selectedIndex != -1) ? values.get(selectedIndex) :  null;
	} 
	public void setValue(T value){
		setValue(value, false);
	} 
	public void setValue(T value, boolean fireEvents){
		// A value not in the group gives -1 and clears the selection. For example, with values "a"
		// and "b", setValue("c") leaves nothing styled and getValue returns null.
		setSelectedIndex(findValueIndex(value));
		if (fireEvents) {
			fireValueChangeEvent();
		}
    }
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler){
		return getHandlerManager().addHandler(ValueChangeEvent.getType(), handler);
	}
    public void fireEvent(GwtEvent<?> event){
    	if (handlerManager != null) {
    		handlerManager.fireEvent(event);
    	}
    }
	public HandlerManager getHandlerManager() {
		return (handlerManager == null) ? (handlerManager = new HandlerManager(this)) : handlerManager;
	}
	public boolean hasHandlers(GwtEvent.Type<?> type) {
		return (handlerManager != null) && (handlerManager.getHandlerCount(type) > 0);
	}

}
