/*
 * Static helpers shared by the timecard tags, field and action. They turn an entry's hours and
 * minutes properties into milliseconds, format a millisecond total with work-time units, and read
 * two journal settings: the group of users allowed to use timecards and the default project.
 * Nothing is cached, so each call reads the current entry or journal properties again.
 */
package com.bralatix.timecard;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DurationFormats;

import java.math.BigDecimal;

import tsi.sdk.settings.GroupSelect;

public final class TimecardUtil {

    private static final String ENTRY_PROP_NAME_TIMECARD_HOURS = "timecard_hours";
    private static final String ENTRY_PROP_NAME_TIMECARD_MINUTES = "timecard_minutes";
    private static final String JOURNAL_PROP_NAME_TIMECARD_ALLOWED_GROUP = "timecard_allowed_group";
    private static final String JOURNAL_PROP_NAME_TIMECARD_DEFAULT_PROJECT = "timecard_default_project";

    /**
     * Membership is checked against the group named by the journal's allowed-group setting, not a
     * fixed group.
     */
    public static final boolean userIsInAllowedGroup(final Context context) {
        return GroupSelect.userIsMemberOfJournalSettingValueGroup(context, JOURNAL_PROP_NAME_TIMECARD_ALLOWED_GROUP);
    }

    /**
     * 3,600,000 ms per hour and 60,000 ms per minute, kept as BigDecimal so fractional hours or
     * minutes multiply without rounding.
     */
    private static final BigDecimal MS_PER_HOUR = BigDecimal.valueOf(60L*60L*1000L);
    private static final BigDecimal MS_PER_MINUTE = BigDecimal.valueOf(60L*1000L);

    public static final long getTotalTimeMs(final Entry entry) {
        final GetProperty entryProps = entry.getProperties();
        final String hoursStr = SimpleProperties.loadString(entryProps, ENTRY_PROP_NAME_TIMECARD_HOURS, null);
        final String minutesStr = SimpleProperties.loadString(entryProps, ENTRY_PROP_NAME_TIMECARD_MINUTES, null);

        // A missing property loads as null and falls back to zero, so an entry with only minutes
        // still gets a total.
        final BigDecimal hours = NativeTypeConversion.stringToBigDecimal(hoursStr, BigDecimal.valueOf(0L));
        final BigDecimal minutes = NativeTypeConversion.stringToBigDecimal(minutesStr, BigDecimal.valueOf(0L));

        // For example, hours "1.5" and minutes "30" give 5,400,000 + 1,800,000 = 7,200,000 ms;
        // longValue drops any fraction of a millisecond.
        return hours.multiply(MS_PER_HOUR).add(minutes.multiply(MS_PER_MINUTE)).longValue();
    }

    // Work-time units: a day is 8 hours, a week 5 days, a year 250 days
    private static final String[] DEFAULT_TIME_FORMATTING_UNITS = { "ms", "s", "min_shorter", "hr_shorter", "d", "w", "y" };
    /**
     * Sizes pair index by index with the units above, smallest first: 28,800,000 is 8 hours,
     * 144,000,000 is 5 days and 7,200,000,000 is 250 days, so both arrays must keep the same
     * length and order.
     */
    private static final long[] DEFAULT_TIME_FORMATTING_SIZES = { 1L, 1000L, 60000L, 3600000L, 28800000L, 144000000L, 7200000000L };

    public static final String getTotalTimeFormatted(final Entry entry) {
        return getTotalTimeFormatted(getTotalTimeMs(entry));
    }
    public static final String getTotalTimeFormatted(final long durationMs) {
        // The whole duration goes in the first slot of a seven-slot array, one slot per unit.
        return DurationFormats.getFormattedDuration(new double[] { durationMs, 0, 0, 0, 0, 0, 0 }, 6, DEFAULT_TIME_FORMATTING_SIZES, DEFAULT_TIME_FORMATTING_UNITS, 2, true);
    }

    public static final Project getDefaultProject(final Context context) {
        // An unset or unknown project id yields a project that is not valid, which becomes null,
        // so callers must handle null.
        final Project ret = context.getSdkFactory().createProject(SimpleProperties.loadInt(context.getJournal().getJournalProperties(), JOURNAL_PROP_NAME_TIMECARD_DEFAULT_PROJECT));
        return ret.isValid() ? ret : null;
    }

}
