/*
 * A composite date-and-time input built from a UTC date box and a UTC time box in one FlowPanel,
 * with an optional all-day check box that hides the time box while it is checked. User edits to
 * any child (date, time, all-day, or date text that yields no date) all go through
 * onChooseCustomDateValue, which fires one ValueChangeEvent carrying a newly assembled
 * DateTimeValue. Programmatic setValue writes the children without their own events and fires at
 * most one event itself. The constructor does not call initWidget, so the factory builds the
 * children, passes them in and then initialises the widget with the same container.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.bralatix.gwt.traction.client.DateTimeValue;
import com.bralatix.gwt.traction.client.i18n;
import com.tractionsoftware.gwt.user.client.ui.UTCDateBox;
import com.tractionsoftware.gwt.user.client.ui.UTCDateTimeRangeController;
import com.tractionsoftware.gwt.user.client.ui.UTCTimeBox;

public class DateTimeControl extends Composite implements HasValue<DateTimeValue> {

    private final FlowPanel container;

    private final UTCDateBox date;
    private final UTCTimeBox time;
    private final HandlerManager handlerManager;

    /**
     * Null until addAllDayCheckBox runs; every reader checks for null, and no check box counts as
     * not all day.
     */
    private CheckBox allday;

    /**
     * After setTabIndex, holds the next free index past this control's children.
     */
    private int lastTabIndex;

    /**
     * Shared by this class's factory and subclass factories so the date box always precedes the
     * time box; anything added later, such as the all-day box, goes after them.
     */
    protected static final FlowPanel getContainer (UTCDateBox date, UTCTimeBox time, String styleName) {
        FlowPanel container = new FlowPanel();
        container.setStyleName(styleName);

        container.add(date);
        container.add(time);

        return container;
    }

    /**
     * The time box steps by timeStepMinutes and formats with timeFormat; the panel gets the
     * gwt-DateTimeControl style.
     */
    public static DateTimeControl getInstance (DateTimeFormat dateFormat, int timeStepMinutes, DateTimeFormat timeFormat) {
        UTCDateBox date = new UTCDateBox(dateFormat);
        UTCTimeBox time = new UTCTimeBox(timeStepMinutes, timeFormat);

        FlowPanel container = getContainer(date, time, "gwt-DateTimeControl");

        DateTimeControl instance = new DateTimeControl(container, date, time);
        instance.initWidget(container);

        return instance;
    }

    /**
     * Does not call initWidget; the caller must do that with the same container, as both factories
     * do.
     */
    protected DateTimeControl (FlowPanel container, UTCDateBox date, UTCTimeBox time) {
        this.container = container;
        this.date = date;
        this.time = time;

        // propagate date-related changes
        ValueChangeHandler<Long> dateTimeChangeHandler = getCustomDateTimeChangeHandler();
        // Both boxes share one handler, so a date edit and a time edit each produce the same
        // event, carrying both parts.
        date.addValueChangeHandler(dateTimeChangeHandler);
        time.addValueChangeHandler(dateTimeChangeHandler);

        // propagate unrecognizable / "raw" value changes
        DateBox wrappedDateBox = date.getDateBox();
        // The raw text handler is attached only when the UTC box exposes a wrapped DateBox.
        if (wrappedDateBox != null) {
            wrappedDateBox.getTextBox().addValueChangeHandler(getCustomRawDateChoiceHandler());
        }

        handlerManager = new HandlerManager(this);
    }
    
    @Override
    public final String toString () {
        return getClass().getName() + " [" + date + " / " + time + " / " + allday + "]";
    }

    /**
     * Calling this again returns the existing box without adding handlers a second time. The new
     * box gets two handlers: one fires this control's change event, the other hides the time box
     * while checked. It is appended after the time box.
     */
    public CheckBox addAllDayCheckBox () {
        if (allday != null) return allday;

        allday = new CheckBox(i18n.core.entry_details_diff_heading_allday());
        allday.addValueChangeHandler(getAllDayChangeHandler());

        container.add(allday);
        linkAllDayCheckBoxStateWithTimeControlVisibility();

        return allday;
    }

    /**
     * Encodes isAllDay as "t" or "f"; with no check box this is "f".
     */
    public final String getAllDayCheckBoxValue () {
        return isAllDay() ? "t" : "f";
    }

    /**
     * True only when both date and time are set, whereas getValue returns a value when either part
     * is set.
     */
    public boolean hasValue() {
        if (date.getValue() != null && time.getValue() != null) return true;
        return false;
    }

    public Long getDateValue () {
        return date.getValue();
    }

    /**
     * Null while all day is checked, even if the hidden time box still holds a value.
     */
    public Long getTimeValue () {
        if (isAllDay()) return null;
        return time.getValue();
    }

    protected final boolean isAllDay () {
        if (allday == null) return false;
        return allday.getValue();
    }

    public final void setDateVisibleLength (int datesize) {
        date.setVisibleLength(datesize);
    }

    public final void setTimeVisibleLength (int timesize) {
        time.setVisibleLength(timesize);
    }

    /**
     * Indexes are handed out in a row: starting at 5, the date gets 5, the time 6 and the all-day
     * box 7, leaving lastTabIndex at 8 (at 7 with no check box).
     */
    public final void setTabIndex (int tabIndex) {
        lastTabIndex = tabIndex;

        date.setTabIndex(lastTabIndex++);
        time.setTabIndex(lastTabIndex++);

        if (allday != null) {
            allday.setTabIndex(lastTabIndex++);
        }
    }

    protected final UTCDateBox getDateBox() {
        return date;
    }

    protected final UTCTimeBox getTimeBox () {
        return time;
    }

    protected final CheckBox getAllDay() {
        return allday;
    }

    protected final void add (Widget widget) {
        container.add(widget);
    }

    protected final void remove (Widget widget) {
        container.remove(widget);
    }

    /**
     * Loads a value without firing events; subclasses override this to adjust their own state as
     * well.
     */
    public void setInitialValue (DateTimeValue initialValue) {
        setValue(initialValue, false);
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.HasValue#getValue()
     */
    @Override
    public DateTimeValue getValue () {
        // Returns null only when both parts are null; a date without a time, or the reverse, still
        // yields a DateTimeValue. The time part is read even while all day is checked, and the
        // flag travels with it.
        Long dateValue = date.getValue();
        Long timeValue = time.getValue();

        if (dateValue == null && timeValue == null) return null;

        return new DateTimeValue(dateValue, timeValue, isAllDay());
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.HasValue#setValue(java.lang.Object)
     */
    @Override
    public final void setValue(DateTimeValue value) {
        setValue(value, false);
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.HasValue#setValue(java.lang.Object, boolean)
     */
    @Override
    public final void setValue (DateTimeValue value, boolean fireEvents) {
        // setValueImpl writes the children silently, so their handlers do not reach
        // onChooseCustomDateValue. At most this one event fires, and it carries getValue(), which
        // a subclass may override.
        setValueImpl(value);
        if (fireEvents) ValueChangeEvent.fire(this, getValue());
    }

    private final void setValueImpl (DateTimeValue value) {
        // A null value clears both boxes and, if the check box exists, unchecks it and shows the
        // time box.
        if (value == null) {
            date.setValue(null, false);
            time.setValue(null, false);

            if (allday != null) {
                allday.setValue(Boolean.valueOf(false), false);

                // start with time showing
                time.setVisible(true);
            }

        } else {
            date.setValue(value.getDate(), false);
            time.setValue(value.getTime(), false);

            if (allday != null) {
                allday.setValue(value.getAllDay(), false);

                // immediately update time visibility to proper initial value (based on All Day settings)
                System.err.println("Set all day value to " + value.getAllDay() + ", actual value is " + allday.getValue());
                // Visibility is set here directly because the silent write above does not run the
                // check box's visibility handler.
                time.setVisible(!allday.getValue());
            }
        }
    }

    /**
     * Only changes time box visibility; a null flag leaves it unchanged and no values are touched.
     */
    public final void notifyEndRangeInitialAllDayValue (Boolean allDayValue) {
        // immediately update time visibility to proper initial value (based on All Day settings)
        if (allDayValue != null) {
            time.setVisible(!allDayValue);
        }
    }

    /**
     * Gives the range controller this control's date and time boxes as the start, endDateWidget's
     * boxes as the end, and this control's all-day box.
     */
    public final UTCDateTimeRangeController createRangeController (DateTimeControl endDateWidget) {
        return new UTCDateTimeRangeController(
                date, time,
                endDateWidget.date, endDateWidget.time,
                (HasValue<Boolean>) allday
        );
    }

    /* (non-Javadoc)
     * @see com.google.gwt.event.logical.shared.HasValueChangeHandlers#addValueChangeHandler(com.google.gwt.event.logical.shared.ValueChangeHandler)
     */
    @Override
    public final HandlerRegistration addValueChangeHandler (ValueChangeHandler<DateTimeValue> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    /**
     * Single exit for user edits; subclasses override it to update their own state before calling
     * super, so listeners see the updated value.
     */
    protected void onChooseCustomDateValue () {
        ValueChangeEvent.fire(this, getValue());
    }

    /**
     * Called from addAllDayCheckBox once the box exists.
     */
    private final void linkAllDayCheckBoxStateWithTimeControlVisibility () {
        if (allday != null) {
            allday.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

                /* (non-Javadoc)
                 * @see com.google.gwt.event.logical.shared.ValueChangeHandler#onValueChange(com.google.gwt.event.logical.shared.ValueChangeEvent)
                 */
                public void onValueChange(ValueChangeEvent<Boolean> event) {
                    DateTimeControl.this.time.setVisible(!event.getValue());
                }
            });
        }
    }

    private final ValueChangeHandler<Long> getCustomDateTimeChangeHandler () {
        return new ValueChangeHandler<Long>() {

            /* (non-Javadoc)
             * @see com.google.gwt.event.logical.shared.ValueChangeHandler#onValueChange(com.google.gwt.event.logical.shared.ValueChangeEvent)
             */
            public final void onValueChange(ValueChangeEvent<Long> event) {
                onChooseCustomDateValue();
            }
        };
    }

    private final ValueChangeHandler<String> getCustomRawDateChoiceHandler () {
        return new ValueChangeHandler<String>() {

            /* (non-Javadoc)
             * @see com.google.gwt.event.logical.shared.ValueChangeHandler#onValueChange(com.google.gwt.event.logical.shared.ValueChangeEvent)
             */
            public final void onValueChange(ValueChangeEvent<String> event) {
                // Fires only when the typed text yields no date, such as unparseable text or an
                // emptied field, so listeners still hear about it. When a date does result, this
                // handler stays quiet and the handler added in the constructor covers the change.
                if (getDateValue() == null) {
                    onChooseCustomDateValue();
                }
            }
        };
    }

    private final ValueChangeHandler<Boolean> getAllDayChangeHandler () {
        return new ValueChangeHandler<Boolean>() {

            /* (non-Javadoc)
             * @see com.google.gwt.event.logical.shared.ValueChangeHandler#onValueChange(com.google.gwt.event.logical.shared.ValueChangeEvent)
             */
            public final void onValueChange(ValueChangeEvent<Boolean> event) {
                onChooseCustomDateValue();
            }
        };
    }
}
