/*
 * Provides a date-only input that reads its value from and writes it back to a string map keyed by
 * the field name. The factory registers each new field in the form bindings. After all fields
 * exist, the bindings call setupPickerLink so this picker's month can follow another date field
 * named by the picker_link attribute. Loading and saving go through one private parse and one
 * private read, and the value is submitted as a Long or as the special null marker.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.controls.DateBoxControl;
import com.bralatix.gwt.traction.client.controls.DatePickerMonthLink;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A {@link Field} that specifies a date (no time) selection.
 */
public class DateField extends Field<DateBoxControl> {
    private String pickerLinkFieldName;

    public static final class Factory implements FieldFactory<DateBoxControl> {
        public final Field<DateBoxControl> createField(FormContext formctx, FieldDefinition definition) {
            DateField field = new DateField(definition.getName());

            // Registration puts the field in the shared date list that setupPickerLink later
            // searches by name.
            formctx.getBindings().addDateField(field);

            return field;
        }
    }

    public DateField(String name) {
        super(name, new DateBoxControl());
    }

    @Override
    public void applyAttributes(Form form, GetProperty get,
            String defaultClass) {
        super.applyAttributes(form, get, defaultClass);

        // The default is 13. A value of -1 leaves the widget's own visible length untouched.
        int size = ParseProperty.asInteger(get, "size", 13);
        if (size != -1) {
            widget.setVisibleLength(size);
        }

        // Only the first picker_link seen is kept, so later applyAttributes calls cannot replace
        // it.
        if (pickerLinkFieldName == null) {
            pickerLinkFieldName = ParseProperty.asString(get, "picker_link", null);
        }
    }

    /**
     * The due date field is checked before the list. The first name match is linked and the search
     * stops. With no match, or no picker_link set, nothing is linked.
     */
    public void setupPickerLink(ArrayList<DateField> dates, DueDateField duedate) {
        if (this.pickerLinkFieldName == null) {
            return;
        }

        if (duedate != null) {
            if (this.pickerLinkFieldName.equals(duedate.name)) {
                DatePickerMonthLink.link(widget.getDateBox(), duedate.widget.getDateBox());
                return;
            }
        }

        if (dates != null) {
            for (DateField df : dates) {
                if (this.pickerLinkFieldName.equals(df.name)) {
                    DatePickerMonthLink.link(widget.getDateBox(), df.widget.getDateBox());
                    return;
                }
            }
        }
    }

    @Override
    public boolean isSpecified() {
        // An empty box yields null, so a required DateField with no date fails isValid.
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
        // A null date is written as the special null marker instead of being left out, which Field
        // describes as the way to set a property explicitly to null.
        submitWidgetValueOrSpecialNullValue(getValue(), values);
    }

    private final Long getValue() {
        return widget.getValue();
    }

    private final void update(String dateTimeString) {
        // A name missing from the map looks up as null, and that null goes to the shared
        // DueDateField parser as is.
        widget.setDateValue(DueDateField.getDateValueFromString(dateTimeString), false);
    }
}
