/*
 * Binds a ComboBox widget to one named form field. Both render and update read that field's list
 * of ViewContent entries from the incoming data map. They show only the first entry, or pass null
 * to the widget when the list is missing or empty. Selection handlers are registered directly on
 * the wrapped widget.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBox;
import com.bralatix.gwt.traction.client.controls.TractionSuggestOracle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * A ComboBox field backed by a form field.
 *
 */
public abstract class ComboBoxField<T, S extends TractionSuggestOracle<T>, B extends SimpleSuggestBox<T, S>> extends PillBoxField<T, S, B, ComboBox<T, S, B>> implements HasSelectionHandlers<T> {

    /**
     * construct a field for the editor
     */
    public ComboBoxField(String name, ComboBox<T, S, B> widget) {
        super(name, widget);
    }

    @Override
    public void render(FormData data) {
        set(data.data);
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
        set(updatedValues.data);
    }

    private void set(HashMap<String, ArrayList<ViewContent>> data) {
        ArrayList<ViewContent> list = data.get(this.name);
        // A name with no list, or an empty list, yields null instead of an index error, so the
        // widget is given a null value.
        ViewContent first = list != null && !list.isEmpty() ? list.get(0) : null;
        widget.setValue((T) first);
    }

    @Override
    public HandlerRegistration addSelectionHandler(SelectionHandler<T> handler) {
        // The handler is attached to the widget itself, so removing the returned registration
        // detaches it there.
        return widget.addSelectionHandler(handler);
    }

}
