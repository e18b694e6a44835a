package com.tractionsoftware.gwt.user.client.ui;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.ListBox;

/**
 * A single-selection ListBox whose value is the value of its selected option; choosing an option
 * fires a {@link ValueChangeEvent}. Static helpers do the same for any ListBox.
 */
public class SingleListBox extends ListBox implements HasValue<String> {

    /** The text of the selected option, or null when none is selected. */
    public static final String getSelectedText(ListBox list) {
        final int index = list.getSelectedIndex();
        return (index < 0) ? null : list.getItemText(index);
    }

    /** The value of the selected option, or null when none is selected. */
    public static final String getSelectedValue(ListBox list) {
        final int index = list.getSelectedIndex();
        return (index < 0) ? null : list.getValue(index);
    }

    /** The index of the first option with the value, or -1. */
    public static final int findValueInListBox(ListBox list, String value) {
        if (value == null) {
            return -1;
        }
        final int n = list.getItemCount();
        for (int i = 0; i < n; i++) {
            if (value.equals(list.getValue(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the first option with the value.
     *
     * @param clearIfNotFound whether to clear the selection when no option has the value
     * @return whether an option with the value was found
     */
    public static final boolean setSelectedValue(ListBox list, String value, boolean clearIfNotFound) {
        final int index = findValueInListBox(list, value);
        if (index >= 0) {
            list.setSelectedIndex(index);
            return true;
        }
        if (clearIfNotFound) {
            list.setSelectedIndex(-1);
        }
        return false;
    }

    private boolean valueChangeHandlerInitialized;

    public SingleListBox() {
        super();
        setMultipleSelect(false);
    }

    /** The index of the first option with the value, or -1. */
    public int findValueIndex(String value) {
        return findValueInListBox(this, value);
    }

    @Override
    public String getValue() {
        return getSelectedValue(this);
    }

    @Override
    public void setValue(String value) {
        setValue(value, false);
    }

    @Override
    public void setValue(String value, boolean fireEvents) {
        final String old = getValue();
        setSelectedValue(this, value, true);
        if (fireEvents) {
            ValueChangeEvent.fireIfNotEqual(this, old, getValue());
        }
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
        if (!this.valueChangeHandlerInitialized) {
            this.valueChangeHandlerInitialized = true;
            addChangeHandler(new ChangeHandler() {
                @Override
                public void onChange(ChangeEvent event) {
                    ValueChangeEvent.fire(SingleListBox.this, getValue());
                }
            });
        }
        return addHandler(handler, ValueChangeEvent.getType());
    }
}
