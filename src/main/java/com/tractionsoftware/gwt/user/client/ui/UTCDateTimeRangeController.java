package com.tractionsoftware.gwt.user.client.ui;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;

/**
 * Keeps a start and an end (each a {@link UTCDateBox} and a {@link UTCTimeBox}) apart by the same
 * interval: when the start moves, the end moves with it; when the end is changed, the interval is
 * taken anew. An end before the start is moved to the start. With the all-day box checked the
 * times are left out.
 */
public class UTCDateTimeRangeController {

    private final UTCDateBox startDate;
    private final UTCTimeBox startTime;
    private final UTCDateBox endDate;
    private final UTCTimeBox endTime;
    private final CheckBox allDay;

    /** The end minus the start in milliseconds, or null when either is unset. */
    private Long interval;

    /**
     * @param allDay the all-day box, or null when there is none
     */
    public UTCDateTimeRangeController(UTCDateBox startDate, UTCTimeBox startTime, UTCDateBox endDate, UTCTimeBox endTime,
            CheckBox allDay) {
        this.startDate = startDate;
        this.startTime = startTime;
        this.endDate = endDate;
        this.endTime = endTime;
        this.allDay = allDay;

        final ValueChangeHandler<Long> startChanged = new ValueChangeHandler<Long>() {
            @Override
            public void onValueChange(ValueChangeEvent<Long> event) {
                startChanged();
            }
        };
        final ValueChangeHandler<Long> endChanged = new ValueChangeHandler<Long>() {
            @Override
            public void onValueChange(ValueChangeEvent<Long> event) {
                endChanged();
            }
        };
        startDate.addValueChangeHandler(startChanged);
        startTime.addValueChangeHandler(startChanged);
        endDate.addValueChangeHandler(endChanged);
        endTime.addValueChangeHandler(endChanged);
        updateInterval();
    }

    /** Takes the interval from the current start and end. */
    public void updateInterval() {
        final Long start = getStart();
        final Long end = getEnd();
        this.interval = ((start == null) || (end == null)) ? null : Long.valueOf(end.longValue() - start.longValue());
    }

    private boolean isAllDay() {
        return (this.allDay != null) && Boolean.TRUE.equals(this.allDay.getValue());
    }

    private Long getStart() {
        return combine(this.startDate.getValue(), this.startTime.getValue());
    }

    private Long getEnd() {
        return combine(this.endDate.getValue(), this.endTime.getValue());
    }

    private Long combine(Long date, Long time) {
        if (date == null) {
            return null;
        }
        if (isAllDay() || (time == null)) {
            return date;
        }
        return Long.valueOf(date.longValue() + time.longValue());
    }

    private void startChanged() {
        final Long start = getStart();
        if ((start == null) || (this.interval == null)) {
            updateInterval();
            return;
        }
        setEnd(start.longValue() + Math.max(0L, this.interval.longValue()));
    }

    private void endChanged() {
        final Long start = getStart();
        final Long end = getEnd();
        if ((start != null) && (end != null) && (end.longValue() < start.longValue())) {
            setEnd(start.longValue());
        }
        updateInterval();
    }

    private void setEnd(long end) {
        final long day = 24L * 60L * 60L * 1000L;
        final long date = Math.floorDiv(end, day) * day;
        this.endDate.setValue(Long.valueOf(date), false);
        if (!isAllDay() && (this.startTime.getValue() != null)) {
            this.endTime.setValue(Long.valueOf(end - date), false);
        }
    }
}
