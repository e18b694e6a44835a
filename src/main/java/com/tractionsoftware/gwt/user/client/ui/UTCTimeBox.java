package com.tractionsoftware.gwt.user.client.ui;

import java.util.Date;

import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.DateTimeFormat.PredefinedFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestOracle.Suggestion;
import com.google.gwt.user.client.ui.TextBox;

/**
 * A time box whose value is a time of day as milliseconds since midnight, free of any time zone.
 * The drop-down offers the times of the day in steps of the given number of minutes; any time the
 * format can parse may be typed.
 */
public class UTCTimeBox extends Composite implements HasValue<Long> {

    private static final long MS_PER_MINUTE = 60000L;
    private static final long MS_PER_DAY = 24L * 60L * MS_PER_MINUTE;
    private static final TimeZone UTC = TimeZone.createTimeZone(0);

    private final DateTimeFormat format;
    private final TextBox text;
    private final SuggestBox suggest;
    private Long value;

    public UTCTimeBox(int stepMinutes) {
        this(stepMinutes, DateTimeFormat.getFormat(PredefinedFormat.TIME_SHORT));
    }

    public UTCTimeBox(int stepMinutes, DateTimeFormat format) {
        this.format = format;
        final MultiWordSuggestOracle oracle = new MultiWordSuggestOracle();
        final java.util.List<String> times = new java.util.ArrayList<String>();
        final int step = (stepMinutes > 0) ? stepMinutes : 30;
        for (long t = 0; t < MS_PER_DAY; t += step * MS_PER_MINUTE) {
            times.add(formatTime(Long.valueOf(t)));
        }
        oracle.addAll(times);
        oracle.setDefaultSuggestionsFromText(times);
        this.text = new TextBox();
        this.suggest = new SuggestBox(oracle, this.text);
        initWidget(this.suggest);
        setStyleName("utcTimeBox");

        this.text.addFocusHandler(new FocusHandler() {
            @Override
            public void onFocus(FocusEvent event) {
                UTCTimeBox.this.suggest.showSuggestionList();
            }
        });
        this.suggest.addSelectionHandler(new SelectionHandler<Suggestion>() {
            @Override
            public void onSelection(SelectionEvent<Suggestion> event) {
                textChanged();
            }
        });
        this.text.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                textChanged();
            }
        });
    }

    private String formatTime(Long time) {
        return (time == null) ? "" : this.format.format(new Date(time.longValue()), UTC);
    }

    /** Milliseconds since midnight of the typed time, or null when it can't be parsed. */
    @SuppressWarnings("deprecation")
    private Long parseTime(String s) {
        if ((s == null) || s.trim().isEmpty()) {
            return null;
        }
        try {
            final Date d = this.format.parse(s.trim());
            return Long.valueOf((d.getHours() * 60L + d.getMinutes()) * MS_PER_MINUTE);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void textChanged() {
        final Long old = this.value;
        final Long parsed = parseTime(this.text.getText());
        this.value = parsed;
        // show the parsed time in the box's format, or keep what was typed when it did not parse
        if (parsed != null) {
            this.text.setText(formatTime(parsed));
        }
        ValueChangeEvent.fireIfNotEqual(this, old, parsed);
    }

    @Override
    public Long getValue() {
        return this.value;
    }

    @Override
    public void setValue(Long value) {
        setValue(value, false);
    }

    @Override
    public void setValue(Long value, boolean fireEvents) {
        final Long old = this.value;
        this.value = (value == null) ? null : Long.valueOf(((value.longValue() % MS_PER_DAY) + MS_PER_DAY) % MS_PER_DAY);
        this.text.setText(formatTime(this.value));
        if (fireEvents) {
            ValueChangeEvent.fireIfNotEqual(this, old, this.value);
        }
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Long> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    public void setTabIndex(int index) {
        this.text.setTabIndex(index);
    }

    public void setVisibleLength(int length) {
        this.text.setVisibleLength(length);
    }
}
