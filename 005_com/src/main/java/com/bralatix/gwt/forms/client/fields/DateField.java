/*
 * Edits a single date, held as a Long, in a DateBoxControl. Render and update read the string
 * stored under the field's name and parse it with DueDateField.getDateValueFromString, so missing,
 * blank or non-numeric text clears the box. Submit hands the current Long to
 * submitWidgetValueOrSpecialNullValue.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.controls.DateBoxControl;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.HashMap;

public class DateField extends Field<DateBoxControl> {

    /**
     * create a factory
     */
    public static final class Factory implements FieldFactory<DateBoxControl> {
        @Override
        public Field<DateBoxControl> createField(FormContext formctx, FieldDefinition definition) {
            // Only the definition's name is used; the form context is not consulted.
            return new DateField(definition.getName());
        }
    }

    /**
     * construct a widget for a new DateField
     */
    public DateField(String name) {
        super(name, new DateBoxControl());
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        // The size attribute defaults to 13 visible characters, and a value of -1 leaves the
        // widget's own length as it is.
        int size = ParseProperty.asInteger(get, "size", 13);
        if (size != -1) {
            widget.setVisibleLength(size);
        }
    }

    @Override
    public boolean isSpecified() {
        // The field counts as specified only when the control returns a non-null date.
        return getValue() != null;
    }

    @Override
    public void render(FormData data) {
        update(data.values.get(name));
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
        update(updatedValues.values.get(name));
    }

    @Override
    public void submit(HashMap<String, String> values) {
        submitWidgetValueOrSpecialNullValue(getValue(), values);
    }

    private final Long getValue() {
        return widget.getValue_2();
    }

    /**
     * Render and update both pass through here, so initial and refreshed values are parsed the
     * same way, and a null parse result reaches the control unchanged.
     */
    private final void update(String dateTimeString) {
        // TODO: check to see where it's called from to see if we can remove
        // the false
        widget.setDateValue(DueDateField.getDateValueFromString(dateTimeString), false);
    }
}
