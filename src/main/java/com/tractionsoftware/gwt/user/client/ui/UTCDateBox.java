package com.tractionsoftware.gwt.user.client.ui;

import java.util.Date;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.DateTimeFormat.PredefinedFormat;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.datepicker.client.DateBox;
import com.google.gwt.user.datepicker.client.DatePicker;

/**
 * A date box whose value is a calendar day as midnight UTC in milliseconds, whatever the browser's
 * time zone. It wraps a GWT {@link DateBox}, which works with local dates.
 */
public class UTCDateBox extends Composite implements HasValue<Long> {

    /** The local date (at local midnight) of the day that the UTC midnight value names. */
    @SuppressWarnings("deprecation")
    public static final Date utc2date(Long utc) {
        if (utc == null) {
            return null;
        }
        final Date d = new Date(utc.longValue());
        // Read the day in UTC, then make the local date of that day.
        final Date probe = new Date(utc.longValue() + d.getTimezoneOffset() * 60000L);
        return new Date(probe.getYear(), probe.getMonth(), probe.getDate());
    }

    /** Midnight UTC of the local date's day. */
    @SuppressWarnings("deprecation")
    public static final Long date2utc(Date date) {
        if (date == null) {
            return null;
        }
        return Long.valueOf(Date.UTC(date.getYear(), date.getMonth(), date.getDate(), 0, 0, 0));
    }

    private final DateBox datebox;

    public UTCDateBox() {
        this(DateTimeFormat.getFormat(PredefinedFormat.DATE_MEDIUM));
    }

    public UTCDateBox(DateTimeFormat format) {
        this.datebox = new DateBox(new DatePicker(), null, new DateBox.DefaultFormat(format));
        initWidget(this.datebox);
        this.datebox.addValueChangeHandler(new ValueChangeHandler<Date>() {
            @Override
            public void onValueChange(ValueChangeEvent<Date> event) {
                ValueChangeEvent.fire(UTCDateBox.this, date2utc(event.getValue()));
            }
        });
    }

    /** The wrapped GWT date box. */
    public DateBox getDateBox() {
        return this.datebox;
    }

    @Override
    public Long getValue() {
        return date2utc(this.datebox.getValue());
    }

    @Override
    public void setValue(Long value) {
        setValue(value, false);
    }

    @Override
    public void setValue(Long value, boolean fireEvents) {
        final Long old = getValue();
        this.datebox.setValue(utc2date(value), false);
        if (fireEvents) {
            ValueChangeEvent.fireIfNotEqual(this, old, value);
        }
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Long> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    public void setTabIndex(int index) {
        this.datebox.setTabIndex(index);
    }

    public void setVisibleLength(int length) {
        this.datebox.getTextBox().setVisibleLength(length);
    }
}
