package com.bralatix.gwt.pillbox.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.regions.client.PillRegion;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.controls.ListControl;

/**
 * Because of the use of the region-aware-panel and some
 * of the flexibilities needed, we are not using an existing
 * ListControl implementation for our list.
 * 
 *
 * @param <T> - the widget type we're using (will be a simple suggest box)
 * @param <V> - the object type we're managing
 */
public class PillList<T extends Widget & Focusable & HasText, V> implements ListControl<Pill<V>> {

	private final RegionAwarePanel panel;
	private final T input;
	
	// how many non-pill elements we have (starts with input but can include
	// an extra text box)
	private int numExtraElements = 1; 
	
	/**
	 * Keep track of where the input element is currently for ease of
	 * computation
	 */
	private int inputIndex = 0;
	
	private FocusWidget extraTextBox;
	
	public PillList(RegionAwarePanel panel, T input) {
		this.panel = panel;
		this.input = input;
	}
	
	/**
	 * Give or remove focus on the input widget
	 * @param focus
	 */
	public void setInputFocus(boolean focus) {
        input.setFocus(focus);
	}
	
	/**
	 * """Move""" the cursor just before the current given item
	 * 
	 * @param index
	 */
	public void setInputIndex(int index) {
		input.setText("");
		// The panel still holds the input at its old slot, so a target past it is one panel
		// position further on; e.g. input at 1, index 3 gives panel slot 4.
		panel.insert(input, index > inputIndex ? index + 1 : index);
		this.inputIndex = index;
		setInputFocus(true);
		
		// force a clearSelection() for most efficient way to do this
		clearSelection();
	}
	
	/**
	 * Move the input to the very end
	 */
	public void moveInputToEnd() {
		int index = getSize();
		panel.insert(input, index > inputIndex ? index + 1 : index);
		this.inputIndex = index;
	}
	
	/**
	 * Returns the current index of the cursor
	 * 
	 * @return
	 */
	public int getInputIndex() {
		return inputIndex;
	}
	
	/**
	 * Return the currently selected item index or -1
	 * @return
	 */
	@Override
	public int getSelectedIndex() {
		final int sz = getSize();
		for(int i = 0; i < sz; i++) {
			if(isSelected(i)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Arg.  When you click on a pill and it does a selection, if it's
	 * after the input we need a shift of that index, so we can be
	 * a little bit messy about this ...
	 * 
	 * @param index
	 * @return
	 */
	private int adjustPillIndex(int index) {
		// Maps a pill index to a panel slot by skipping the input; out-of-range indexes map to -1.
		return inPillRange(index) ? 
			   index >= inputIndex ? index + 1 : index :
			   -1;
	}
	
	/**
	 * returns true if the index is between 0 and getSize()
	 * @param index
	 * @return
	 */
	private boolean inPillRange(int index) {
		return index >= 0 && index < getSize();
	}
	
	/**
	 * Return the index of the pill or -1, ignoring any container elements.
	 * @param elm
	 * @return
	 */
	protected int getPillIndex(Element elm) {
		final int sz = panel.getWidgetCount();
		for(int i = 0; i < sz; i++) {
			final Widget w = panel.getWidget(i);
			if(elm == w.getElement()) {
				// Panel slots after the input are one higher than pill indexes, so they are
				// shifted back; the input's own slot maps to inputIndex itself.
				return i > inputIndex ? i - 1 : i;
			}
		}
		return -1;
	}

	/**
	 * Return the number of pills in this list
	 */
	@Override
	public int getSize() {
		// numExtraElements counts the input plus any extra text box, so this is pills only.
		return panel.getWidgetCount() - numExtraElements;
	}


	/**
	 * Return the pill at the given index
	 * 
	 * @param index
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pill<V> getPill(int index) {
		// if they're sniffing past the input element, adjust
		// for that element
		index = adjustPillIndex(index);
		return index != -1 ? (Pill<V>)panel.getWidget(index) : null;
	}
	
	/**
	 * This is used on internal classes that have region names they can
	 * refer to, but don't want to expose as a protected nor part of the 
	 * interface.
	 * @param index
	 * @return
	 */
	protected PillRegion getPillRegion(int index) {
		final Pill<V> pill = getPill(index);
		return pill != null ? pill.getRegion() : null;
	}

	/**
	 * Return the data object at the given index
	 */
	@Override
	public Pill<V> getObject(int i) {
		return getPill(i);
	}

	/**
	 * Return the name of the data object at the given index
	 */
	@Override
	public String getName(int index) {
		final Pill<V> pill = getPill(index);
		return pill != null ? pill.getName() : null;
	}

	/**
	 * Return the value of the data object at the given index
	 */
	@Override
	public String getValue(int index) {
		final Pill<V> pill = getPill(index);
		return pill != null ? pill.getValue() : null;
	}

	/**
	 * Returns the value for the given pill
	 */
	@Override
	public String getValueOf(Pill<V> pill) {
		return pill.getValue();
	}

	/**
	 * Add to the end of the list.
	 */
	@Override
	public void add(Pill<V> pill) {
		insert(getSize(), pill);
	}

	/**
	 * Convenience method to add a pill at a given index
	 */
	@Override
	public void insert(int index, Pill<V> pill) {
		// anything past the last pill goes after all pills and the input
		index = inPillRange(index) ? adjustPillIndex(index) : getSize() + 1;
		
		// don't insert it exactly after the input element, since that 
		// is JUST the user flicking the cursor back
		if(index == inputIndex + 1) {
			index--;
		}
		
		panel.insert(pill, index);
		
		// Inserting at or before the input's slot shifts the input one place to the right.
		if(inputIndex >= index) {
			// now our inputIndex is one higher than it used to be
			inputIndex++;
		}
	}

	/**
	 * Set the item at the given index to be the given value.
	 */
	@Override
	public void set(int index, Pill<V> pill) {
		final Pill<V> exist = getPill(index);
		if(exist != null) {
			exist.copyFrom(pill);
		}
	}
	
	/**
	 * Remove the item at the given index
	 */
	@Override
	public Pill<V> remove(int index) {
		final Pill<V> ret = getPill(index);
		index = adjustPillIndex(index);
		if(index != -1) {
			panel.remove(index);
			
			// if the input index was after this one, shift it 
			if(index < inputIndex) {
				inputIndex--;
			}
		}
		return ret;
	}
	
	/**
	 * Remove all items
	 */
	@Override
	public void clear() {
		int size = getSize();
		// Always removes index 0, since each removal shifts the rest down; the count is taken
		// first because getSize() drops on each pass.
		while(size-- > 0) {
			remove(0);
		}
	}
	
	public void setSelected(PillRegion region, boolean on) {
		panel.setSelectedRegion(region, on);
	}
	
	/**
	 * Set the item at the given index to be selected/unselected 
	 */
	@Override
	public void setSelected(int index, boolean on) {
		final Pill<V> pill = getPill(index);
		if(pill != null) {
			panel.setSelectedRegion(pill.getRegion(), on);
		}
	}
	
	/**
	 * Return true if the item at the given index is selected
	 */
	@Override
	public boolean isSelected(int index) {
		final Pill<V> pill = getPill(index);
		return pill != null && pill.isSelected();
	}
	
	/**
	 * Clear the currently selected item
	 */
	public void clearSelection() {
		panel.clearSelection();
	}
	
	@Override
	public HandlerRegistration addSelectionHandler(SelectionHandler<Pill<V>> handler) {
		// pill list doesn't do its own selection events for now
		throw new UnsupportedOperationException("PillList does not currently support SelectionHandlers");
	}

	public void fireEvent(GwtEvent<?> event) {
	}
	
	/**
	 * Not yet supported for our list - null
	 */
	@Override
	public Element getSelectElement() {
		return null;
	}
	
	public void addExtraTextBox(FocusWidget extraTextBox) {
		this.extraTextBox = extraTextBox;
		// The extra box copies the input's tab index so tabbing order stays the same when the two
		// are swapped.
		extraTextBox.setTabIndex(input.getTabIndex());
		numExtraElements++;
		panel.add(extraTextBox);
	}

	public void setInputVisible(boolean visible) {
		input.setVisible(visible);
		// Only valid after addExtraTextBox, since extraTextBox is otherwise null.
		extraTextBox.setVisible(!visible);
	}
}
