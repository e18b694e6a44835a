package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Models a {@link UTCCalendarDateRange} into variables named {@code entry.calendar.daterange.allday},
 * {@code entry.calendar.daterange.startdate}, {@code entry.calendar.daterange.enddate},
 * {@code entry.calendar.daterange.fullsingleday} and {@code entry.calendar.daterange.withinsingleday}
 * if the current {@link Entry} in a {@link Scope} has a calendar date range.
 */
public final class EntryCalendarDateRange extends BooleanScopeTag
{
    private static final String VAR_NAME_ALLDAY = "entry.calendar.daterange.allday";
    private static final String VAR_NAME_START = "entry.calendar.daterange.startdate";
    private static final String VAR_NAME_END = "entry.calendar.daterange.enddate";
    private static final String VAR_NAME_FULL_SINGLE_DAY = "entry.calendar.daterange.fullsingleday";
    private static final String VAR_NAME_WITHIN_SINGLE_DAY= "entry.calendar.daterange.withinsingleday";

    public static final String ATTR_ICAL = "ical";

    /**
     * Sets the frequently used model variables of an {@link UTCCalendarDateRange}.
     *
     * @param scope the scope to modify
     * @param dateRange the date range whose variables to set
     */
    public static final void setCurrentUTCCalendarDateRange(final Scope scope, final UTCCalendarDateRange dateRange)
    {
        scope.setVariable(VAR_NAME_ALLDAY, dateRange.isAllDay());
        scope.setVariable(VAR_NAME_START, dateRange.getStart());
        scope.setVariable(VAR_NAME_END, dateRange.getEnd());
        scope.setVariable(VAR_NAME_FULL_SINGLE_DAY, dateRange.isFullSingleDay());
        scope.setVariable(VAR_NAME_WITHIN_SINGLE_DAY, dateRange.isWithinSingleDay());
    }

    @Override
    public boolean isTrue(final Scope scope)
    {
        final Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null) {
            // A missing entry gives false here without logging a warning, unlike the other entry
            // tags.
            return false;
        }

        // The ical flag is passed through, so the range can differ between iCal export and normal
        // display.
        final UTCCalendarDateRange dateRange = currentEntry.getCalendarDateRange(isForIcal(scope));
        if (dateRange == null) {
            return false;
        }

        setCurrentUTCCalendarDateRange(scope, dateRange);
        return true;
    }

    /**
     * Returns if the date range should be exported for iCal. This can be overridden if need be,
     * but we use the attribute ical to override.
     * @param scope the scope to determine if we're for ical with
     * @return true if true for ical
     */
    protected boolean isForIcal(final Scope scope)
    {
        return isIcalByAttributes(this, scope);
    }

    protected static final boolean isIcalByAttributes(final Tag tag, final Scope scope)
    {
        // explicit calls on/off ical
        return NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_ICAL, scope, null), false);
    }
}
