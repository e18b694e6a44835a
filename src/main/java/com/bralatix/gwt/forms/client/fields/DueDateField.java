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
import com.bralatix.gwt.traction.client.controls.DueDateBox;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.HashMap;

public class DueDateField extends Field<DueDateBox> {

    /**
     * create a factory
     */
    public static final class Factory implements FieldFactory<DueDateBox> {
        @Override
        public Field<DueDateBox> createField(FormContext formctx, FieldDefinition definition) {
            DueDateField field = new DueDateField(definition.getName());
            formctx.getBindings().setDueDateField(field);
            return field;
        }
    }

    /**
     * parse a long from the string if possible and return null otherwise
     */
    public static final Long getDateValueFromString(String timeString) {
        // Null, empty or whitespace-only strings give null without logging a warning.
        if (timeString == null || timeString.trim().isEmpty()) {
            return null;
        }
        try {
            System.err.println("parsing: " + timeString);
            // Non-numeric text is logged and gives null rather than throwing.
            return Long.parseLong(timeString);
        } catch (NumberFormatException e) {
            GwtUtil.logWarning(e, "Failed to parse time string " + timeString);
            return null;
        }
    }

    /**
     * @return a date box appropriate for a due date
     */
    private final static DueDateBox createDueDateBox() {
        return DueDateBox.getInstance(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM));
    }

    /**
     * create the selection handler for the milestone field
     */
    private final SelectionHandler<Milestone> getMilestoneSelectionHandler() {
        return new SelectionHandler<Milestone>() {

            @Override
            public final void onSelection(SelectionEvent<Milestone> event) {
                setBoundValue(getNewBoundDateValue(event.getSelectedItem()));
            }

            private final Long getNewBoundDateValue(Milestone milestone) {
                // A missing milestone or an empty due date clears the bound value.
                if (milestone == null) {
                    return null;
                }
                DateTimeValue dueDateTime = milestone.getDueDateTime();
                if (dueDateTime == null || dueDateTime.isEmpty()) {
                    return null;
                }
                return dueDateTime.getDate();
            }
        };
    }

    /**
     * if the field is tracking another value, this will be non-null, 0 will be treated like any
     * other due date.
     */
    private Long boundValue = null;

    /*
     * construct the widget
     */
    public DueDateField(String name) {
        super(name, createDueDateBox());
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        int size = ParseProperty.asInteger(get, "size", 13);
        if (size != -1) {
            widget.setVisibleLength(size);
        }
    }

    @Override
    public boolean isSpecified() {
        // A bound value from a milestone counts as specified even when the box is empty, and 0
        // counts as set.
        if (widget.getValue() == null && boundValue == null) {
            return false;
        } else {
            return true;
        }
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
        // Only the widget's own value is submitted; the bound milestone date is not.
        submitWidgetValueOrSpecialNullValue(widget.getValue(), values);
    }

    /**
     * if a milestone field is present, set up a selection handler for the field to track its changes
     * @param milestoneField
     */
    public void setMilestoneField(HasSelectionHandlers<Milestone> milestoneField) {
        // Each call adds another handler; calling twice gives duplicate updates.
        milestoneField.addSelectionHandler(getMilestoneSelectionHandler());
    }

    @Override
    public void setTabIndex(int tabIndex) {
        widget.setTabIndex(tabIndex);
    }

    /*
     * set the value on the widget
     */
    private final void update(String dateTimeString) {
        // TODO: check to see where it's called from to see if we can remove
        // the false
        widget.setValue(getDateValueFromString(dateTimeString), false);
    }

    /**
     * notify the field that it's holding a bound value.
     */
    private final void setBoundValue(Long newBoundValue) {
        // Field and widget are kept in step so isSpecified agrees with what the widget shows.
        this.boundValue = newBoundValue;
        widget.setBoundValue(newBoundValue);
    }

}
