/*
 * Holds a date, a time and an all-day flag, each of which may be null, as a GWT-RPC serialisable
 * value. The modify methods never change the receiver; each returns a new instance with one part
 * replaced. Equality compares all three parts, and the hash adds each non-null part's hash times
 * 31 to 1, so an all-null value hashes to 1 and counts as empty.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public final class DateTimeValue implements IsSerializable {

    /**
     * The fields are not final so that RPC can fill them through the no-arg constructor.
     */
    private Long date;

    private Long time;

    private Boolean allDay;

    // For RPC
    public DateTimeValue() {}

    public DateTimeValue(Long date, Long time, Boolean allDay) {
        super();
        this.date = date;
        this.time = time;
        this.allDay = allDay;
    }

    public final Long getDate() {
        return date;
    }

    public final Long getTime() {
        return time;
    }

    public final Boolean getAllDay() {
        return allDay;
    }

    public final DateTimeValue modifyDate(Long newDate) {
        return new DateTimeValue(newDate, time, allDay);
    }

    public final DateTimeValue modifyTime(Long newTime) {
        return new DateTimeValue(date, newTime, allDay);
    }

    public final DateTimeValue modifyAllDay(Boolean newAllDay) {
        return new DateTimeValue(date, time, newAllDay);
    }

    @Override
    public final String toString() {
        final StringBuilder ret =
            new StringBuilder();
        ret.append("date: ");
        ret.append(date);
        ret.append(" time: ");
        ret.append(time);
        ret.append(" allDay: ");
        ret.append(allDay);

        return ret.toString();
    }

    public final boolean isEmpty() {
        if(date == null && time == null && allDay == null) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean equals(Object other) {
        if(!(other instanceof DateTimeValue)) {
            return false;
        }

        DateTimeValue otherDtv = (DateTimeValue)other;

        if(GwtUtil.areEqual(date, otherDtv.date) &&
                GwtUtil.areEqual(time, otherDtv.time) &&
                GwtUtil.areEqual(allDay, otherDtv.allDay)) {
            return true;
        }

        return false;
    }

    @Override
    public final int hashCode() {
        int ret = 1;

        // Each part is weighted by the same factor, so values whose date and time are swapped get
        // the same hash. Example: only a date set gives 1 + 31 * date.hashCode().
        if(date != null) {
            ret += date.hashCode() * 31;
        }

        if(time != null) {
            ret += time.hashCode() * 31;
        }

        if(allDay != null) {
            ret += allDay.hashCode() * 31;
        }

        return ret;
    }
}
