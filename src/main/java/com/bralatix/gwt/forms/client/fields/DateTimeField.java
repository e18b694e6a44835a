/*
 * Edits a date and a time in one control and submits them under name.date and name.time. An
 * optional all-day flag is submitted under its own separately named property. The factory
 * registers each field in the form bindings. Once all fields are known, setupDateRange pairs a
 * start field with the end field named by its daterange attribute. The start field owns the range
 * controller and the end field keeps a back-reference to it. render and update both rebuild the
 * initial value from a value map, tell any bound end field the all-day state, and refresh the
 * range interval.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.DateTimeValue;
import com.bralatix.gwt.traction.client.controls.DatePickerMonthLink;
import com.bralatix.gwt.traction.client.controls.DateTimeControl;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.tractionsoftware.gwt.user.client.ui.UTCDateTimeRangeController;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A {@link Field} that specifies a date and time selection.
 */
public class DateTimeField extends Field<DateTimeControl> {
    private String allDayPropertyName;

    private String rangeEndFieldName;
    private DateTimeField rangeStartField;
    private DateTimeField rangeEndField;
    private UTCDateTimeRangeController rangeController;

    public static final class Factory implements FieldFactory<DateTimeControl> {
        public final Field<DateTimeControl> createField(FormContext formctx,
                FieldDefinition definition) {
            // The step in minutes comes from the definition's "time" property namespace, using the
            // same helper as TimeField.
            DateTimeField field = new DateTimeField(definition.getName(),
                        TimeField.getTimeStepMinutes(definition.getProperties().getNamespace("time")));

            formctx.getBindings().addDateTimeField(field);

            return field;
        }
    }

    private static final DateTimeControl getDateTimeControl(int timeStepMinutes) {
        return DateTimeControl.getInstance(
                DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM),
                timeStepMinutes, 
                DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_SHORT));
    }

    private static final Long getInitialDateTimeValue(String name, String subName,
            HashMap<String,String> values) {
        // The key is built as name.subName. For example, "start" with "date" gives "start.date",
        // which is the same key submit writes.
        return DueDateField.getDateValueFromString(values.get(name + "." + subName));
    }

    private static final Boolean getInitialAllDayValue(HashMap<String,String> values,
            String allday) {
        // With no all-day property configured, or no value for it in the map, the result is null
        // rather than false, leaving the all-day state unset.
        if (allday == null) {
            return null;
        }

        String allDayStr = values.get(allday);
        if (allDayStr == null) {
            return null;
        }

        return NativeTypeConversion.string2boolean(allDayStr, false);
    }

    protected static final DateTimeValue setInitialValue(HashMap<String,String> values,
                            String fieldName, String allDayPropertyName, DateTimeControl widget) {
        DateTimeValue initialValue =  getInitialValue(values, fieldName, allDayPropertyName);

        if (initialValue.isEmpty()) {
            // TODO: this shouldn't be std err...
            System.err.println("No initial value to set on widget " + widget);
        } else {
            // TODO: this shouldn't be std err...
            System.err.println("Setting initial value of " + 
                        initialValue + " on widget " + widget);
        }

        widget.setInitialValue(initialValue);
        
        return initialValue;
    }

    protected static final DateTimeValue getInitialValue(HashMap<String,String> values, 
                            String fieldName, String allDayPropertyName) {
        String rawValue = values.get(fieldName);
        // An empty string under the plain field name means an explicitly empty value, so all three
        // parts are null and the sub-keys are not read. A missing key looks up as null and falls
        // through to them.
        if ("".equals(rawValue)) {
            // TODO: this shouldn't be std err...
            System.err.println("Setting initial value to EMPTY (not same as using default)");
            return new DateTimeValue(null, null, null);            
        }            

        return new DateTimeValue(getInitialDateTimeValue(fieldName, "date", values),
                getInitialDateTimeValue(fieldName, "time", values),
                getInitialAllDayValue(values, allDayPropertyName));
    }

    public DateTimeField(String name, int timeStepMinutes) {
        super(name, getDateTimeControl(timeStepMinutes));
    }

    @Override
    public void applyAttributes(Form form, GetProperty get,
            String defaultClass) {
        super.applyAttributes(form, get, defaultClass);

        // The default is 13 for both lengths. A value of -1 leaves the widget's own length.
        int datesize = ParseProperty.asInteger(get, "datesize", 13);
        if (datesize != -1) {
            widget.setDateVisibleLength(datesize);
        }

        int timesize = ParseProperty.asInteger(get, "timesize", 13);
        if (timesize != -1) {
            widget.setTimeVisibleLength(timesize);
        }

        // The checkbox is added only when allday_show is not false and allday names a property.
        // After that the name is non-null, so the checkbox is added at most once.
        if (allDayPropertyName == null) {
            if (ParseProperty.asBoolean(get, "allday_show", true)) {
                allDayPropertyName = ParseProperty.asString(get, "allday", null);
                if (allDayPropertyName != null) {
                    widget.addAllDayCheckBox();
                }
            }
        }

        // The end-field name is read here but used only later, by setupDateRange.
        if (rangeEndFieldName == null) {
            rangeEndFieldName = ParseProperty.asString(get, "daterange", null);
        }
    }

    @Override
    public void setTabIndex(int tabIndex) {
        widget.setTabIndex(tabIndex);
    }

    public void setupDateRange(ArrayList<DateTimeField> datetimes) {
        if (rangeEndFieldName == null) {
            return;
        }

        // find the rangeEndFieldName and hook it up
        for (DateTimeField datetime : datetimes) {
            // The first field with a matching name is bound. With no match, this field stays
            // without a range.
            if (rangeEndFieldName.equals(datetime.name)) {
                bindDateRangeEnd(datetime);
                break;
            }
        }
    }

    @Override
    public boolean isSpecified() {
        return widget.hasValue();
    }

    @Override
    public void render(FormData data) {
        setInitialValue(data.values);
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
        setInitialValue(updatedValues.values);
    }

    @Override
    public void submit(HashMap<String, String> values) {
        // Null date or time parts are left out of the map. DateField instead writes the null
        // marker.
        Long value = widget.getDateValue();
        if (value != null) {
            values.put(name + ".date", value.toString());
        }

        value = widget.getTimeValue();
        if (value != null) {
            values.put(name + ".time", value.toString());
        }

        // The property is non-null exactly when applyAttributes added the checkbox, so the
        // checkbox value is always there to read.
        if (allDayPropertyName != null) {
            values.put(allDayPropertyName, widget.getAllDayCheckBoxValue());
        }
    }

    public void bindDateRangeEnd(DateTimeField rangeEndField) {
        this.rangeEndField = rangeEndField;
        this.rangeController = widget.createRangeController(rangeEndField.widget);
        // The back-reference lets the end field's initializeInterval reach the controller owned by
        // this start field.
        rangeEndField.rangeStartField = this;

        DatePickerMonthLink.link(this.widget.getDateBox(), rangeEndField.widget.getDateBox());
    }

    private final void setInitialValue(HashMap<String,String> values) {
        DateTimeValue initialValue = setInitialValue(values, name, allDayPropertyName, widget);

        // tell the endDate if it's an allday event or not
        if (rangeEndField != null) {
            // The end widget receives the start's initial all-day value, which may be null.
            rangeEndField.widget.notifyEndRangeInitialAllDayValue(initialValue.getAllDay());
        }

        // make sure the controller knows the interval it has
        initializeInterval();
    }

    /**
     * Whichever side of a range is loaded, the start field's single controller recomputes the
     * interval. A field with no range does nothing.
     */
    private final void initializeInterval() {
        if (rangeController != null) {
            rangeController.updateInterval();
        } else if ((rangeStartField != null) && (rangeStartField.rangeController != null)){
            rangeStartField.rangeController.updateInterval();
        }
    }
}
