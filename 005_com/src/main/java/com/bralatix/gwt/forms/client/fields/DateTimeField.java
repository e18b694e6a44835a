/*
 * Edits a date, an optional time and an optional all-day flag through a DateTimeControl. These are
 * exchanged with the form as entries keyed name.date and name.time, plus a configurable all-day
 * key. The factory registers every field with the form bindings. Given the list of fields,
 * setupDateRange links a start field to the field named in its daterange attribute: the start then
 * owns a range controller over both widgets, and the end keeps a back-reference. On render or
 * update each field loads its initial value, passes a linked end its all-day setting, and has the
 * range controller recompute the interval.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.DateTimeValue;
import com.bralatix.gwt.traction.client.controls.DateTimeControl;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.tractionsoftware.gwt.user.client.ui.UTCDateTimeRangeController;

import java.util.ArrayList;
import java.util.HashMap;

public class DateTimeField extends Field<DateTimeControl> {

    /**
     * create a factory to construct the field
     *
     */
    public static final class Factory implements FieldFactory<DateTimeControl> {
        @Override
        public Field<DateTimeControl> createField(FormContext formctx, FieldDefinition definition) {
            // The time step is read from the definition's time namespace and passed to the control
            // when it is built.
            DateTimeField field = new DateTimeField(definition.getName(), TimeField.getTimeStepMinutes(definition.getProperties().getNamespace("time")));
            formctx.getBindings().addDateTimeField(field);
            return field;
        }
    }

    /**
     * @return a reference to the control to use
     */
    private static final DateTimeControl getDateTimeControl(int timeStepMinutes) {
        // Dates use the locale's medium date format and times the short time format, and the time
        // step goes to the control as given.
        return DateTimeControl.getInstance(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM), timeStepMinutes, DateTimeFormat
                .getFormat(DateTimeFormat.PredefinedFormat.TIME_SHORT));
    }

    /**
     * get the named value from the hashmap
     */
    private static final Long getInitialDateTimeValue(String name, String subName, HashMap<String, String> values) {
        // Sub-values live under dotted keys, so name start with subName date reads start.date.
        // Missing, blank or non-numeric text yields null.
        return DueDateField.getDateValueFromString(values.get(name + "." + subName));
    }

    /**
     * initialize the allday value
     */
    private static final Boolean getInitialAllDayValue(HashMap<String, String> values, String allday) {
        // Null is returned when no all-day key is configured or the map has no entry for it, so
        // the flag stays unknown rather than false; otherwise the text is converted to a boolean.
        if (allday == null) {
            return null;
        }
        String allDayStr = values.get(allday);
        if (allDayStr == null) {
            return null;
        }
        return NativeTypeConversion.string2boolean(allDayStr, false);
    }

    /**
     * set the initial value on the widget using values from the hashmap and return the initial
     * value.
     */
    protected static final DateTimeValue setInitialValue(HashMap<String, String> values, String fieldName, String allDayPropertyName,
            DateTimeControl widget) {
        DateTimeValue initialValue = getInitialValue(values, fieldName, allDayPropertyName);

        if (initialValue.isEmpty()) {
            System.err.println("No initial value to set on widget " + widget);
        } else {
            System.err.println("Setting initial value of " + initialValue + " on widget " + widget);
        }

        widget.setInitialValue(initialValue);
        return initialValue;
    }

    /**
     * create the initial datetime from the hash map
     */
    protected static final DateTimeValue getInitialValue(HashMap<String, String> values, String fieldName, String allDayPropertyName) {
        // check to see if explicitly NULL (not the same as missing)
        String rawValue = values.get(fieldName);
        // An empty string under the bare field name means the value was explicitly cleared, and
        // the result is an all-null DateTimeValue. A missing key is null instead and falls through
        // to the dotted date and time entries.
        if ("".equals(rawValue)) {
            // set the default value to empty
            System.err.println("Setting initial value to EMPTY (not same as using default)");
            return new DateTimeValue(null, null, null);
        } else {
            return new DateTimeValue(getInitialDateTimeValue(fieldName, "date", values), getInitialDateTimeValue(fieldName, "time", values),
                    getInitialAllDayValue(values, allDayPropertyName));
        }
    }

    /**
     * Key of the all-day flag, taken from the allday attribute. While it is null, no checkbox is
     * shown and no all-day value is read or submitted.
     */
    private String allDayPropertyName;
    /**
     * Name of the field that ends a range started by this one, taken from the daterange attribute.
     */
    private String rangeEndFieldName;
    /**
     * Set by bindDateRangeEnd: a start holds rangeEndField and rangeController, and an end holds
     * rangeStartField.
     */
    private DateTimeField rangeStartField;
    private DateTimeField rangeEndField;

    private UTCDateTimeRangeController rangeController;

    /**
     * Create the field with a name and timestepminutes
     */
    public DateTimeField(String name, int timeStepMinutes) {
        super(name, getDateTimeControl(timeStepMinutes));
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        
        int datesize = ParseProperty.asInteger(get, "datesize", 13);
        if (datesize != -1) {
            widget.setDateVisibleLength(datesize);
        }
        int timesize = ParseProperty.asInteger(get, "timesize", 13);
        if (timesize != -1) {
            widget.setTimeVisibleLength(timesize);
        }
        
        // The null guards keep the first names found across repeated calls, so once an all-day key
        // is set the checkbox is never added again. With allday_show false the checkbox and key
        // are skipped.
        if (allDayPropertyName == null && ParseProperty.asBoolean(get, "allday_show", true)) {
            allDayPropertyName = ParseProperty.asString(get, "allday", null);
            if (allDayPropertyName != null) {
                widget.addAllDayCheckBox();
            }
        }
        
        if (rangeEndFieldName == null) {
            rangeEndFieldName = ParseProperty.asString(get, "daterange", null);
        }
    }

    @Override
    public void setTabIndex(int tabIndex) {
        widget.setTabIndex(tabIndex);
    }

    public void setupDateRange(ArrayList<DateTimeField> datetimes) {
        // Fields without a daterange attribute do not start a range and do nothing here.
        if (rangeEndFieldName == null) {
            return;
        }
        
        for (DateTimeField field : datetimes) {
            // Only the first field whose name matches is bound; if none matches, the field stays
            // unlinked.
            if (rangeEndFieldName.equals(field.name)) {
                bindDateRangeEnd(field);
                break;
            }
        }
        
    }

    /**
     * @return true if the field has a value
     */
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
        // Date and time are submitted independently, so a date without a time sends only
        // name.date. The all-day key is written whenever it is configured.
        Long dateValue = widget.getDateValue();
        if (dateValue != null) {
            values.put(this.name + ".date", dateValue.toString());
        }
        Long timeValue = widget.getTimeValue();
        if (timeValue != null) {
            values.put(this.name + ".time", timeValue.toString());
        }
        if (allDayPropertyName != null) {
            values.put(allDayPropertyName, widget.getAllDayCheckBoxValue());
        }
    }

    /**
     * bind the date and time controls to enforce the range
     */
    public void bindDateRangeEnd(DateTimeField rangeEndField) {
        // Both directions are wired, so the end can reach the controller through rangeStartField
        // even though only the start stores it.
        this.rangeEndField = rangeEndField;
        this.rangeController = widget.createRangeController(rangeEndField.widget);
        rangeEndField.rangeStartField = this;
    }

    /**
     * set the initial value
     */
    private final void setInitialValue(HashMap<String, String> values) {
        DateTimeValue initialValue = setInitialValue(values, name, allDayPropertyName, widget);
        // Only a range start has rangeEndField set, so only a start forwards its all-day value to
        // the end widget.
        if (rangeEndField != null) {
            // notify the range end of our initial all-day value
            rangeEndField.widget.notifyEndRangeInitialAllDayValue(initialValue.getAllDay());
        }

        initializeInterval();
    }

    /**
     * if we're a range, initialize the interval
     */
    private final void initializeInterval() {
        // A start uses its own controller, and an end uses its start's controller if that start
        // has been bound. Fields outside any range skip the update.
        if (rangeController != null) {
            // if this is a range start
            rangeController.updateInterval();
        } else if (rangeStartField != null && rangeStartField.rangeController != null) {
            // if this is an end point with a controller from the
            // start
            rangeStartField.rangeController.updateInterval();
        }
    }

}
