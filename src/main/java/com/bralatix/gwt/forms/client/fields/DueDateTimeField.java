/*
 * Wraps a date-and-time control as a form field whose value splits into a date part, a time part
 * and an optional all-day flag. The factory reads the time step from the "time" property namespace
 * and registers each field with the form bindings, which can later link it to a milestone selector
 * through setMilestoneField. Each milestone selection stores that milestone's due date-time as the
 * bound value and also makes it the control's default, so the field counts as specified even while
 * the control is empty. render and update load values through DateTimeField.setInitialValue, and
 * submit writes them back under keys derived from the field name.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.DateTimeValue;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.controls.DueDateTimeControl;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.HashMap;

public class DueDateTimeField extends Field<DueDateTimeControl> {

    public static final class Factory implements FieldFactory<DueDateTimeControl> {
        public Field<DueDateTimeControl> createField(final FormContext formctx,
                final FieldDefinition definition) {
            DueDateTimeField field = new DueDateTimeField(definition.getName(),
                    TimeField.getTimeStepMinutes(definition.getProperties().getNamespace("time")));
            // Registering with the bindings is what allows a milestone field to be attached later
            // through setMilestoneField.
            formctx.getBindings().setDueDateTimeField(field);
            return field;
        }
    }

    /**
     * Key under which the all-day checkbox value is submitted; null means no checkbox was added,
     * and once it is set, later applyAttributes calls neither change it nor add a second checkbox.
     */
    private String allday = null;

    /**
     * Dates use the locale's medium date format and times the short time format, with the step
     * count passed to the control unchanged.
     */
    private static final DueDateTimeControl getDueDateTimeControl(final int timeStepMinutes) {
        return DueDateTimeControl.getInstance(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM),
                timeStepMinutes,
                DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_SHORT));
    }

    public DueDateTimeField(final String name, final int timeStepMinutes) {
        super(name, getDueDateTimeControl(timeStepMinutes));
    }
    
    @Override
    public void applyAttributes(final Form form, final GetProperty get,
            final String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        // A value of -1 keeps the control's own width; any other value, 13 when the property is
        // unset, is applied.
        int datesize = ParseProperty.asInteger(get, "datesize", 13);
        if (datesize != -1) {
            widget.setDateVisibleLength(datesize);
        }
        int timesize = ParseProperty.asInteger(get, "timesize", 13);
        if (timesize != -1) {
            widget.setTimeVisibleLength(timesize);
        }
        // The checkbox is added at most once: only while allday is still null, only if allday_show
        // isn't false, and only if an allday key is given.
        if (allday == null) {
            if (ParseProperty.asBoolean(get, "allday_show", true)) {
                allday = ParseProperty.asString(get, "allday", null);
                if (allday != null) {
                    widget.addAllDayCheckBox();
                }
            }
        }
        // Because size is read after datesize and also defaults to 13, it sets the date width
        // last: with datesize=10 and no size, the date length ends as 13.
        int size = ParseProperty.asInteger(get, "size", 13);
        if (size != -1) {
            widget.setDateVisibleLength(size);
        }
        
    }
    
    @Override
    public void setTabIndex(final int tabIndex) {
        widget.setTabIndex(tabIndex);
    }
    
    /**
     * A widget holding a value counts as specified; an empty widget counts as specified only if a
     * milestone has supplied a bound value.
     */
    @Override
    public boolean isSpecified() {
        if (widget.hasValue()) {
            return true;
        }
        else {
            return boundValue != null;
        }
    }

    public void render(final FormData data) {
        // Initial values come from the form values keyed by this field's name, with the allday key
        // passed along so the checkbox can be handled with them.
        DateTimeField.setInitialValue(data.values, name, allday, widget);
    }

    public void update(final UpdatedFormData updatedValues) {
        DateTimeField.setInitialValue(updatedValues.values, name, allday, widget);
    }

    public void submit(final HashMap<String, String> values) {
        // Nothing is written when the control has no value, so an empty field leaves its keys
        // absent rather than blank.
        DateTimeValue value = widget.getValue();
        if (value == null) {
            return;
        }
        Long dateValue = widget.getDateValue();
        // Date and time go under separate keys, e.g. a field named due gives due.date and
        // due.time, each holding the number as a string; either part can be missing on its own.
        if (dateValue != null) {
            values.put(name + ".date", dateValue.toString());
        }
        Long timeValue = widget.getTimeValue();
        if (timeValue != null) {
            values.put(name + ".time", timeValue.toString());
        }
        if (allday != null) {
            values.put(allday, widget.getAllDayCheckBoxValue());
        }
    }
    
    // ***************************************************************************************
    // ****************************** BINDING TO MILESTONE FIELD *****************************
    // ***************************************************************************************
    
    public void setMilestoneField(final HasSelectionHandlers<Milestone> milestone) {
    	// Every selection on the milestone control replaces the bound value; each call adds
    	// another handler.
    	milestone.addSelectionHandler(getMilestoneSelectionHandler());
    }
    
    private final SelectionHandler<Milestone> getMilestoneSelectionHandler() {
    	return new SelectionHandler<Milestone>() {
			public final void onSelection(final SelectionEvent<Milestone> event) {
				setBoundValue(getNewBoundDateTimeValue(event.getSelectedItem()));
			}
			
			private final DateTimeValue getNewBoundDateTimeValue(final Milestone milestone) {
				// Clearing the milestone selection clears the bound value, so an empty control no
				// longer counts as specified.
				if (milestone == null) {
					return null;
				}
				else {
					return milestone.getDueDateTime();
				}
			}
		};
    }
    
    private final void setBoundValue(final DateTimeValue newBoundValue) {
    	boundValue = newBoundValue;
    	// The same value becomes the control's default, keeping the bound value and the control's
    	// default in step.
    	widget.setDefaultValue(newBoundValue);
    }
    /**
     * Due date-time of the last selected milestone, or null; read by isSpecified.
     */
    private DateTimeValue boundValue = null;
    
}
