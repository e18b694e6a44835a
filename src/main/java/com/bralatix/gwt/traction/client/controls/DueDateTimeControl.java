/*
 * Extends the date-and-time control with a "milestone" link that binds the field to a default
 * value supplied by setDefaultValue. While bound, the boxes display the default but getValue
 * returns null, mirroring the date-only due date box. setValueWithBinding is the common path: it
 * sets the binding flag, style and link tooltip first, then hands the value to the superclass.
 * Clicking the link flips the binding, and choosing a custom date clears it before the superclass
 * handles the choice.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.DateTimeValue;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.tractionsoftware.gwt.user.client.ui.UTCDateBox;
import com.tractionsoftware.gwt.user.client.ui.UTCTimeBox;

public class DueDateTimeControl extends DateTimeControl {

    private final Anchor toggle;
    private DateTimeValue defaultValue;

    /**
     * Builds the date and time boxes in a container styled duedatebox; the widget is initialised
     * with that same container after the constructor has run.
     */
    public static DueDateTimeControl getInstance (DateTimeFormat dateFormat, int timeStepMinutes, DateTimeFormat timeFormat) {
        UTCDateBox date = new UTCDateBox(dateFormat);
        UTCTimeBox time = new UTCTimeBox(timeStepMinutes, timeFormat);

        FlowPanel container = getContainer(date, time, "duedatebox");

        DueDateTimeControl instance = new DueDateTimeControl(container, date, time);
        instance.initWidget(container);

        return instance;
    }


    /**
     * True while following defaultValue; getValue returns null in that state.
     */
    private boolean boundToDefault = false;

    protected DueDateTimeControl (FlowPanel container, UTCDateBox date, UTCTimeBox time) {
        super(container, date, time);

        toggle = new Anchor("milestone");
        toggle.addClickHandler(new ClickHandler() {

            /* (non-Javadoc)
             * @see com.google.gwt.event.dom.client.ClickHandler#onClick(com.google.gwt.event.dom.client.ClickEvent)
             */
            @Override
            public final void onClick(ClickEvent event) {
                // toggle value to/from defaultValue, keeping binding consistent with toggle
                if (defaultValue != null) {
                    // Shows defaultValue whether binding or unbinding, so unbinding keeps the
                    // default as a custom value.
                    setValueWithBinding(defaultValue, !boundToDefault);
                }
            }
        });

        // Hidden until setDefaultValue receives a non-null value.
        toggle.setVisible(false);
        add(toggle);
    }

    public final void setDefaultValue (DateTimeValue defaultValue) {
        this.defaultValue = defaultValue;

        // Show toggle if there is a default value, otherwise hide it
        toggle.setVisible(defaultValue != null);

        // A non-null but empty default still shows the link, yet it takes the else branch and
        // drops an existing binding. Binding happens only when there is no own value, which
        // includes being already bound, since getValue then returns null.
        if (defaultValue != null && !defaultValue.isEmpty()) {
            // If undefined, set default value
            DateTimeValue currentValue = getValue();
            if (currentValue == null || currentValue.isEmpty()) {
                // set the binding to the default value
                setValueWithBinding(defaultValue, true);
            }
        } else {
            // Unset if no milestone is passed in, and currently bound
            if (boundToDefault) setValueWithBinding(null, false);
        }
    }

    /* (non-Javadoc)
     * @see com.bralatix.gwt.traction.client.controls.DateTimeControl#setInitialValue(com.bralatix.gwt.traction.client.DateTimeValue)
     */
    @Override
    public final void setInitialValue (DateTimeValue initialValue) {
        // Initial values are loaded unbound.
        setValueWithBinding(initialValue, false);
    }

    public void setValueWithBinding (DateTimeValue value, boolean boundToDefault) {
        // The flag and style are updated before the value, so they already match when the
        // superclass applies it.
        setIsBoundToDefault(boundToDefault);
        super.setValue(value);
    }

    public void setIsBoundToDefault (boolean boundToDefault) {
        this.boundToDefault = boundToDefault;

        // toggle style
        ElementPanel.toggleStyleName(getElement(), "duedatebox-bound", boundToDefault);
        toggle.setTitle(boundToDefault ? i18n.core.gwtrpc_form_duedate_tip_milestone_unbind() : i18n.core.gwtrpc_form_duedate_tip_milestone_bind());
    }

    /* (non-Javadoc)
     * @see com.bralatix.gwt.traction.client.controls.DateTimeControl#getValue()
     */
    @Override
    public final DateTimeValue getValue() {
        // Bound means the default applies, so no own value is reported.
        if (boundToDefault) return null;
        return super.getValue();
    }

    /* (non-Javadoc)
     * @see com.bralatix.gwt.traction.client.controls.DateTimeControl#addAllDayCheckBox()
     */
    @Override
    public final CheckBox addAllDayCheckBox() {
        // adjust children below "toggle" so toggle is added last
        remove(toggle);
        // The link is taken out and re-added around the superclass call, so it stays the last
        // child after the checkbox is appended.
        CheckBox allDay = super.addAllDayCheckBox();
        add(toggle);

        return allDay;
    }

    /* (non-Javadoc)
     * @see com.bralatix.gwt.traction.client.controls.DateTimeControl#onChooseCustomDateValue()
     */
    @Override
    protected void onChooseCustomDateValue () {
        // Any custom choice ends the binding before the superclass handles it.
        setIsBoundToDefault(false);
        super.onChooseCustomDateValue();
    }
}
