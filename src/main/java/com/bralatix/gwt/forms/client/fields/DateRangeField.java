/*
 * Maps a DateRangeControl onto four separate string entries in the form's value map: mode,
 * relative period, start date and end date. The keys default to datetype, ld, sd and ed,
 * attributes can rename them, and they are null until applyAttributes runs. Render and update both
 * load all four entries into the control and then refresh which subcontrols are visible. Submit
 * writes back only the entries that differ from their defaults.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.HashMap;

public class DateRangeField extends Field<DateRangeControl> {

    /**
     * create a factory
     */
    public static final class Factory implements FieldFactory<DateRangeControl> {
        @Override
        public Field<DateRangeControl> createField(FormContext formctx, FieldDefinition definition) {
            return new DateRangeField(definition.getName());
        }
    }

    private String nameDateType;
    private String nameLastDays;
    private String nameStartDate;
    private String nameEndDate;

    /**
     * construct a widget for a new DateRangeField
     */
    public DateRangeField(String name) {
        super(name, new DateRangeControl());
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        // When an attribute is absent, each key falls back to the short name given here.
        this.nameDateType = ParseProperty.asString(get, "name-datetype", "datetype");
        this.nameLastDays = ParseProperty.asString(get, "name-lastdays", "ld");
        this.nameStartDate = ParseProperty.asString(get, "name-startdate", "sd");
        this.nameEndDate = ParseProperty.asString(get, "name-enddate", "ed");
    }

    @Override
    public boolean isSpecified() {
        // Always reports the field as specified, even when the mode is anytime and nothing else is
        // set.
        return true;
    }

    @Override
    public void render(FormData data) {
        set(data.values);
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
        set(updatedValues.values);
    }

    @Override
    public void submit(HashMap<String, String> values) {
        // Anytime is the default mode, so it is left out of the map. Empty strings from unset
        // controls are left out the same way.
        submitValue(values, nameDateType, widget.getDateType(), "anytime");
        submitValue(values, nameLastDays, widget.getLastDays(), "");
        submitValue(values, nameStartDate, widget.getStartDate(), "");
        submitValue(values, nameEndDate, widget.getEndDate(), "");
    }

    private final void set(HashMap<String, String> values) {
        widget.setDateType(values.get(nameDateType));
        widget.setLastDays(values.get(nameLastDays));
        widget.setStartDate(values.get(nameStartDate));
        widget.setEndDate(values.get(nameEndDate));
        // Visibility is refreshed only after all values are set, because setDateType does not
        // change which controls are shown.
        widget.updateDateControls();
    }

    private void submitValue(HashMap<String, String> values, String name, String value, String unless) {
        // Null values, and values equal to unless, are skipped, so a missing key means the default
        // applies. An entry already in the map for that key is not removed.
        if (value != null && !value.equals(unless)) {
            values.put(name, value);
        }
    }

}
