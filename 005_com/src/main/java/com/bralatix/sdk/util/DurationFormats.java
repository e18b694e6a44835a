/*
 * Formats durations as space-separated amounts per unit, largest first, with each unit label
 * looked up through i18n.core. Values supplies an amount per unit and Options supplies the
 * calendar sizes, the rounding unit and whether zero is shown. getFormattedDuration(Values,
 * Options) builds a per-unit millisecond table and delegates to the array overloads, which sum
 * everything to milliseconds, optionally round to the resolution unit, then decompose recursively
 * through the long overloads. Property-backed implementations read their settings from GetProperty
 * and fall back to journal-property or calendar defaults, and separate helpers format nanosecond
 * timings and throughput.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;

public final class DurationFormats
{
    public static enum SupportedTimeUnit
    {
        MILLISECOND,
        SECOND,
        MINUTE,
        HOUR,
        DAY,
        WEEK,
        YEAR;

        /**
         * Maps an index in declaration order, so 0 is MILLISECOND and 6 is YEAR; any index outside
         * 0..6, such as the -1 that GetPropertyOptions reads as unset, gives defaultValue.
         * Ordinals also index the times, sizes and units arrays, so the declaration order must
         * match them.
         */
        public static final SupportedTimeUnit fromOrdinal(int ordinal, SupportedTimeUnit defaultValue)
        {
            return (ordinal >= 0 && ordinal < values().length) ? values()[ordinal] : defaultValue;
        }

        /**
         * Matching ignores case through toLowerCase, so "HRS" gives HOUR; "m" means minute, and
         * blank or unrecognised text gives defaultValue.
         */
        public static final SupportedTimeUnit fromNameOrMnemonic(String unitNameOrMnemonic, SupportedTimeUnit defaultValue)
        {
            if (StringUtils.isBlank(unitNameOrMnemonic))
                return defaultValue;
            switch (unitNameOrMnemonic.toLowerCase())
            {
                case "ms": case "millis": case "milliseconds": return MILLISECOND;
                case "s": case "sec":     case "secs":  case "second":  case "seconds": return SECOND;
                case "m": case "min":     case "mins":  case "minute":  case "minutes": return MINUTE;
                case "h": case "hr":      case "hrs":   case "hour":    case "hours":   return HOUR;
                case "d":                 case "day":   case "days":                    return DAY;
                case "w": case "wk":      case "wks":   case "week":    case "weeks":   return WEEK;
                case "y": case "yr":      case "yrs":   case "year":    case "years":   return YEAR;
                default:
                    return defaultValue;
            }
        }
    }

    /**
     * Amounts for all units are scaled and added together, so fractions work: 1.5 hours and 30
     * minutes sum to 7,200,000 ms.
     */
    public static interface Values
    {
        double getMilliseconds();
        double getSeconds();
        double getMinutes();
        double getHours();
        double getDays();
        double getWeeks();
        double getYears();
    }

    /**
     * The three calendar counts set the sizes of day, week and year; the highest resolution unit
     * is the smallest unit left after rounding.
     */
    public static interface Options
    {
        int getHoursPerDay();
        int getDaysPerWeek();
        int getWeeksPerYear();
        SupportedTimeUnit getHighestResolutionUnit();
        boolean showZero();
    }

    /**
     * Every amount is zero, so subclasses override only the units they carry.
     */
    public static class BaseValues implements Values
    {
        @Override
        public double getMilliseconds()
        {
            return 0;
        }

        @Override
        public double getSeconds()
        {
            return 0;
        }

        @Override
        public double getMinutes()
        {
            return 0;
        }

        @Override
        public double getHours()
        {
            return 0;
        }

        @Override
        public double getDays()
        {
            return 0;
        }

        @Override
        public double getWeeks()
        {
            return 0;
        }

        @Override
        public double getYears()
        {
            return 0;
        }
    }

    /**
     * Milliseconds per unit for a 24-hour day, 7-day week and 365-day year (365 × 86,400,000 =
     * 31,536,000,000); indexes line up with SupportedTimeUnit ordinals and DURATION_UNITS.
     */
    private static final long [] DURATION_MS = new long[] { 1, 1000, 60000, 3600000, 86400000, 604800000, 31536000000L };
    private static final String [] DURATION_UNITS = new String[] { "ms", "s", "min", "hr", "d", "wk", "yr" };

    /**
     * Task effort reads the count from the journal properties with no fallback value; any other
     * use gets the plain calendar value, as in the two methods below.
     */
    public static final int getDurationFormatDefaultHoursPerDay(Context context, boolean isForTaskEffort)
    {
        return isForTaskEffort
            ? SimpleProperties.loadInt(context.getJournal().getJournalProperties(), "effort_duration_default_hours_per_day")
            : 24;
    }

    public static final int getDurationFormatDefaultDaysPerWeek(Context context, boolean isForTaskEffort)
    {
        return isForTaskEffort
            ? SimpleProperties.loadInt(context.getJournal().getJournalProperties(), "effort_duration_default_days_per_week")
            : 7;
    }

    public static final int getDurationFormatDefaultWeeksPerYear(Context context, boolean isForTaskEffort)
    {
        return isForTaskEffort
            ? SimpleProperties.loadInt(context.getJournal().getJournalProperties(), "effort_duration_default_weeks_per_year")
            : 52;
    }


    /**
     * With 8 hours per day, 5 days per week and 52 weeks per year, a day is 28,800,000 ms, a week
     * 144,000,000 ms and a year 7,488,000,000 ms.
     */
    public static final String getFormattedDuration(Values values, Options options)
    {
        double millis = values.getMilliseconds();
        double seconds = values.getSeconds();
        double minutes = values.getMinutes();
        double hours = values.getHours();
        double days = values.getDays();
        double weeks = values.getWeeks();
        double years = values.getYears();
        int hoursPerDay = options.getHoursPerDay();
        int daysPerWeek = options.getDaysPerWeek();
        int weeksPerYear = options.getWeeksPerYear();

        double [] times = new double[] { millis, seconds, minutes, hours, days, weeks, years };
        // The int factors multiply first and are then widened by 3600000L, so each product is
        // computed as a long.
        long [] sizes = new long[] { 1, 1000, 60000, 3600000, hoursPerDay * 3600000L, daysPerWeek * hoursPerDay * 3600000L, weeksPerYear * daysPerWeek * hoursPerDay * 3600000L };
        // Minute and hour use the "min_shorter" and "hr_shorter" keys, so their i18n lookups
        // differ from those made with DURATION_UNITS.
        String [] units = new String[] { "ms", "s", "min_shorter", "hr_shorter", "d", "wk", "yr" };

        return getFormattedDuration(times, times.length - 1, sizes, units, options.getHighestResolutionUnit().ordinal(), options.showZero());
    }

    /**
     * Returns a formatted duration built from amounts given per unit, largest unit first.
     *
     * @param times index 0 is milliseconds, 1 is seconds, 2 is minutes, 3 is hours, 4 is days, 5 is weeks, 6 is years
     * @return formatted duration string, "" for a zero duration
     */
    public static final String getFormattedDuration(double [] times)
    {
        return getFormattedDuration(times, times.length - 1);
    }

    /**
     * unitIndex caps the largest unit used, so with unitIndex 3 two days render in hours (48 of
     * them) rather than days.
     */
    public static final String getFormattedDuration(double [] times, int unitIndex)
    {
        return getFormattedDuration(times, unitIndex, DURATION_MS);
    }

    public static final String getFormattedDuration(double [] times, int unitIndex, long [] sizes)
    {
        return getFormattedDuration(times, unitIndex, sizes, DURATION_UNITS);
    }

    /**
     * The compound assignment casts each running sum back to long, dropping fractional
     * milliseconds; sizes must be at least as long as times.
     */
    public static final String getFormattedDuration(double [] times, int unitIndex, long [] sizes, String [] units)
    {
        long totalMillis = 0;
        for (int i = 0; i < times.length; i++)
        {
            totalMillis += (times[i] * sizes[i]);
        }

        return getFormattedDuration(totalMillis, unitIndex, sizes, units);
    }

    public static final String getFormattedDuration(double [] times, int unitIndex, long [] sizes, String [] units, int highestResolutionIndex)
    {
        return getFormattedDuration(times, unitIndex, sizes, units, highestResolutionIndex, true);
    }

    public static final String getFormattedDuration(double [] times, int highestResolutionIndex, boolean showZero)
    {
        return getFormattedDuration(times, times.length - 1, DURATION_MS, DURATION_UNITS, highestResolutionIndex, showZero);
    }

    /**
     * An index of 0 or below skips rounding, and a zero result shows "0" with the millisecond
     * label only when showZero is set.
     */
    public static final String getFormattedDuration(double [] times, int unitIndex, long [] sizes, String [] units, int highestResolutionIndex, boolean showZero)
    {
        if (highestResolutionIndex <= 0)
        {
            String plain = getFormattedDuration(times, unitIndex, sizes, units);
            if (plain.isEmpty() && showZero)
                return 0 + i18n.core("short_duration_format_" + units[0], units[0]);
            return plain;
        }

        long actualTotal = 0;
        for (int i = 0; i < times.length; i++)
        {
            actualTotal += (times[i] * sizes[i]);
        }
        long useTotal = actualTotal;

        // get the actual remainder
        long remainder = actualTotal;
        // Reducing by each size from the largest down to the resolution unit leaves the part below
        // that unit when sizes nest evenly: 95,000 ms at minute resolution gives 95,000 % 60,000 =
        // 35,000.
        for (int i = times.length - 1; i >= highestResolutionIndex; i--)
        {
            remainder %= sizes[i];
        }
        useTotal -= remainder;

        // Rounds half up: 35,000 is at least 30,000, so 95,000 becomes 60,000 + 60,000 = 120,000
        // and renders as 2 minutes.
        if (remainder >= (sizes[highestResolutionIndex] / 2))
            useTotal += sizes[highestResolutionIndex];

        String ret = getFormattedDuration(useTotal, unitIndex, sizes, units);
        // Empty means the rounded total is zero, for example 20,000 ms at minute resolution; the
        // zero label then uses the resolution unit instead of milliseconds.
        if (ret.isEmpty())
        {
            if (showZero)
            {
                ret = 0 + i18n.core("short_duration_format_" + units[highestResolutionIndex], units[highestResolutionIndex]);
            }
            else
            {
                return "";
            }
        }

        return ret;
    }

    public static final String getFormattedDuration(Duration duration) {
        // When the nanosecond field is a whole number of milliseconds, the millisecond formatter
        // is used; every other value uses the nanosecond format.
        if (duration.getNano() % 1_000_000 == 0) {
            return getFormattedDuration(duration.toMillis());
        }
        return getFormattedNanos(duration.toNanos());
    }

    /**
     * See documentation at {@link #getFormattedDuration(double[])}
     *
     * @param milliseconds duration in milliseconds to base decomposition of
     * @return formatted duration string, "" for a zero duration
     */
    public static final String getFormattedDuration(long milliseconds)
    {
        return getFormattedDuration(milliseconds, DURATION_MS.length - 1);
    }

    public static final String getFormattedDuration(long milliseconds, int unitIndex)
    {
        return getFormattedDuration(milliseconds, unitIndex, DURATION_MS);
    }

    public static final String getFormattedDuration(long milliseconds, int unitIndex, long [] sizes)
    {
        return getFormattedDuration(milliseconds, unitIndex, sizes, DURATION_UNITS);
    }

    /**
     * Scans down from unitIndex for the first unit with a positive quotient, then recurses on the
     * remainder from the next smaller unit. For example, 90,061,001 ms gives 1 day, then 3,661,001
     * gives 1 hour, and so on down to 1 ms. Units with a zero amount are skipped, and zero or
     * negative input returns "".
     */
    public static final String getFormattedDuration(long milliseconds, int unitIndex, long [] sizes, String [] units)
    {
        long num = 0;
        long leftOver = 0;
        int i = unitIndex;
        for (; i >= 0; i--)
        {
            num = milliseconds / sizes[i];
            if (num > 0)
            {
                leftOver = milliseconds % sizes[i];
                break;
            }
        }

        if (num > 0)
        {
            String ret;
            if (i >= 0)
            {
                ret = getFormattedDuration(leftOver, i - 1, sizes, units);
            }
            else
            {
                ret = "";
            }

            // Pieces are joined by single spaces, and the last piece has no trailing space.
            if (!"".equals(ret))
                return num + i18n.core("short_duration_format_" + units[i], units[i]) + ' ' + ret;
            else
                return num + i18n.core("short_duration_format_" + units[i], units[i]);
        }

        return "";
    }

    /**
     * Below 1,000 ns the raw count is shown; below a second it is milliseconds to three decimals,
     * so 1,500,000 gives 1.500 with "ms".
     */
    public static final String getFormattedNanos(long nanos) {
        if (nanos < 1_000) {
            return nanos + "ns";
        } else if (nanos < 1_000_000_000) {
            return fmt(nanos / 1_000_000d, "ms");
        }
        // Integer division drops sub-millisecond nanos before the conversion to double.
        double time = nanos / 1_000_000;
        final String[] UNITS = {"ms", "s", "min", "hr", "days"};
        final long[] MULTIPLE = {1000, 60, 60, 24 };
        int unitIndex = 0;
        // Climbs units while the next step still yields at least one: 90,000 ms becomes 90 s, then
        // 1.5 min, and stops because 1.5 / 60 is below one, giving "1.500min"; "days" is the
        // ceiling.
        while (unitIndex < (UNITS.length-1) && (time / MULTIPLE[unitIndex] >= 1)) {
            time /= MULTIPLE[unitIndex];
            unitIndex++;
        }
        return fmt(time, UNITS[unitIndex]);
    }

    private static String fmt(double time, String units) {
        // String.format uses the default locale, so the decimal separator can vary.
        return String.format("%.3f%s", time, units);
    }

    /**
     * Takes nanoseconds per item and reports items per time unit; integer division to microseconds
     * makes anything under 1,000 ns zero.
     */
    public static final String getFormattedThroughput(long nanos) {
        double time = nanos / 1_000;
        if (time == 0) {
            return "(faster than 1 per microsecond)";
        }
        final String[] UNITS = {"/ms", "/s", "/min", "/hr"};
        final long[] MULTIPLE = {1000, 1000, 60, 60, 24 };
        int unitIndex = 0;
        while (unitIndex < (UNITS.length-1)) {
            // Each step asks how many items fit in the next unit: 5,000,000 ns is 5,000 µs, giving
            // 0.2 per ms, so time becomes 5 ms and 1000 / 5 yields "200.000/s".
            double nPerTime = MULTIPLE[unitIndex] / time;
            if (nPerTime >= 1) {
                break;
            }
            time /= MULTIPLE[unitIndex];
            unitIndex++;
        }
        return String.format("%.3f%s", ((double)MULTIPLE[unitIndex]/(double)time), UNITS[unitIndex]);
    }

    /**
     * The Duration keeps only milliseconds through DurationValues, while every option comes from
     * props.
     */
    public static final String getDefaultFormattedDurationForMillis(Context context, GetProperty props, long durationMs)
    {
        return getDefaultFormattedDuration(context, props, Duration.ofMillis(durationMs));
    }

    public static final String getDefaultFormattedDuration(Context context, GetProperty props, Duration duration) {
        return getFormattedDuration(new DurationValues(duration), new GetPropertyOptions(context, props));
    }

    /**
     * Only milliseconds are overridden, and toMillis drops any sub-millisecond part.
     */
    public static final class DurationValues extends BaseValues implements Values
    {
        private final Duration duration;
        public DurationValues(Duration duration) {
            this.duration = duration;
        }
        @Override
        public final double getMilliseconds()
        {
            return duration.toMillis();
        }
    }

    /**
     * Each amount is read from its own property key and defaults to 0 when absent.
     */
    public static class GetPropertyValues implements Values
    {
        protected final GetProperty props;

        public GetPropertyValues(GetProperty props)
        {
            this.props = props;
        }

        @Override
        public double getMilliseconds()
        {
            return SimpleProperties.loadDouble(props, "millis", 0);
        }

        @Override
        public double getSeconds()
        {
            return SimpleProperties.loadDouble(props, "seconds", 0);
        }

        @Override
        public double getMinutes()
        {
            return SimpleProperties.loadDouble(props, "minutes", 0);
        }

        @Override
        public double getHours()
        {
            return SimpleProperties.loadDouble(props, "hours", 0);
        }

        @Override
        public double getDays()
        {
            return SimpleProperties.loadDouble(props, "days", 0);
        }

        @Override
        public double getWeeks()
        {
            return SimpleProperties.loadDouble(props, "weeks", 0);
        }

        @Override
        public double getYears()
        {
            return SimpleProperties.loadDouble(props, "years", 0);
        }
    }

    /**
     * Every getter reads props on each call; the "taskEffort" flag decides whether calendar
     * fallbacks come from journal properties.
     */
    public static class GetPropertyOptions implements Options
    {
        protected final Context context;
        protected final GetProperty props;

        public GetPropertyOptions(Context context, GetProperty props)
        {
            this.context = context;
            this.props = props;
        }

        @Override
        public int getHoursPerDay()
        {
            return SimpleProperties.loadInt(props, "hoursPerDay", getDurationFormatDefaultHoursPerDay(context, isForTaskEffort()));
        }

        @Override
        public int getDaysPerWeek()
        {
            return SimpleProperties.loadInt(props, "daysPerWeek", getDurationFormatDefaultDaysPerWeek(context, isForTaskEffort()));
        }

        @Override
        public int getWeeksPerYear()
        {
            return SimpleProperties.loadInt(props, "weeksPerYear", getDurationFormatDefaultWeeksPerYear(context, isForTaskEffort()));
        }

        @Override
        public SupportedTimeUnit getHighestResolutionUnit()
        {
            // A numeric index takes priority; an absent or out-of-range index yields null and
            // falls through to "roundUnits".
            SupportedTimeUnit fromIndex = SupportedTimeUnit.fromOrdinal(SimpleProperties.loadInt(props, "highestResolutionIndex", -1), null);
            if (fromIndex != null)
                return fromIndex;

            String roundUnits = SimpleProperties.loadString(props, "roundUnits");
            if (StringUtils.isBlank(roundUnits))
            {
                // Effort estimates default to minute resolution, while everything else gets
                // MILLISECOND, whose ordinal 0 disables rounding.
                if (isForTaskEffort())
                {
                    // if there was no alternative unit set we'll set our smallest
                    // resolution to minutes for effort estimates
                    return SupportedTimeUnit.MINUTE;
                }
                else
                {
                    return SupportedTimeUnit.MILLISECOND;
                }
            }

            // Unrecognised text also falls back to MILLISECOND, which means no rounding.
            return SupportedTimeUnit.fromNameOrMnemonic(roundUnits, SupportedTimeUnit.MILLISECOND);
        }

        @Override
        public boolean showZero()
        {
            // Defaults to false, so a zero duration formats as "" unless the property is set.
            return SimpleProperties.loadBoolean(props, "showZero", false);
        }

        protected boolean isForTaskEffort()
        {
            return SimpleProperties.loadBoolean(props, "taskEffort", false);
        }
    }


    /**
     * Returns values that carry only the given milliseconds.
     */
    public static final Values getValuesForMilliseconds(final long millis)
    {
        // The anonymous subclass captures millis and reports zero for every other unit.
        return new BaseValues()
        {
            @Override
            public final double getMilliseconds()
            {
                return millis;
            }
        };
    }
}
