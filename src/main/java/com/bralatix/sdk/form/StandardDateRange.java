/*
 * Turns focus, begin and end input into a three-slot array of begin, end and focus dates, either
 * explicit or derived from a unit code (10 day, 11 week, 12 month, 13 quarter, 14 year, 15 all)
 * plus extensions. String construction runs through parseDate: parseFocusDate moves a calendar
 * onto the focus date, the end string is split into a unit name and optional '*' extensions, and
 * then either an explicit end is parsed or determineRange fills begin and end from the unit.
 * Date-based constructors call determineRange directly. load and save persist either shape as
 * short property keys. determineRange mutates the calendar it is given, so each case moves it to
 * the begin bound and then rebuilds the end bound from focus fields captured beforehand.
 */
package com.bralatix.sdk.form;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * A date range that either spans explicit begin and end dates, or is derived from a focus date, a standard range unit (day,
 * week, month, quarter, year, all) and backward/forward extensions counted in that unit.
 */
public final class StandardDateRange extends DateRange {

    /**
     * Unit name used as the end string when the string constructor receives a null end; that
     * fallback is also what sets isDefaultRangeUnit.
     */
    public static final String DEFAULT_EDATE = "week";

    /**
     * Slots of the three-element range array: begin, end and focus. The static determineRange
     * writes begin and end through literal indices 0 and 1, so SDATE and EDATE must keep these
     * values.
     */
    private static final int SDATE = 0;
    private static final int EDATE = 1;
    private static final int CURDATE = 2;
    private static final int DATESZ = 3;

    /**
     * load reads exactly the keys that save writes, so both must keep using the same names for
     * saved property sets to load again.
     */
    private static final String PROP_NAME_RANGE_UNIT = "u";
    private static final String PROP_NAME_FOCUS_DATE = "f";
    private static final String PROP_NAME_START_DATE = "s";
    private static final String PROP_NAME_END_DATE = "e";
    private static final String PROP_NAME_FORWARD_SLICE = "fs";
    private static final String PROP_NAME_BACKWARD_SLICE = "bs";

    private static final int MONTHS_PER_QUARTER = 3;
    private static final int MONTHS_PER_YEAR = 12;

    public static final String getDefaultEdate() {
        return DEFAULT_EDATE;
    }

    private static final TimeZone getUseZone(
            final TimeZone tz) {
        // A null zone falls back to the zone held for the current thread.
        return tz == null ? ThreadLocalData.getTimeZone() : tz;
    }

    /**
     * Unit 15 with no extensions runs from the server's all-time start date, when a current
     * journal exists, up to the current time. The given date is the focus and also the fallback
     * start.
     */
    public static final StandardDateRange createSimpleAllInstance(
            final Date now) {
        return new StandardDateRange(now, 15);
    }

    public static final StandardDateRange createEmptyCenteredOnNow() {
        return createEmptyCenteredOnNow(new Date());
    }

    public static final StandardDateRange createEmptyCenteredOnNow(
            final Date now) {
        // Explicit range whose end is one millisecond before its begin. The begin/end constructor
        // does not reorder its dates, so the range stays empty while its focus is the given time.
        return new StandardDateRange(now, new Date(now.getTime() - 1L));
    }

    public static final StandardDateRange load(
            final GetProperty p) {

        // units 10 to 15 are standard range units; anything else means an explicit range
        int u = p.getIntProperty(StandardDateRange.PROP_NAME_RANGE_UNIT, 0);
        // A saved explicit range stores unit 0 and so takes this branch. If either begin or end is
        // missing, the failure is logged and null is returned instead of an exception being
        // thrown.
        if (u < 10 || u > 15) {

            final Date s = SimpleProperties.loadDate(p, StandardDateRange.PROP_NAME_START_DATE, null);
            if (s == null) {
                Debug.logWarning(Debug.sdk, new IllegalArgumentException("missing/invalid property "
                        + StandardDateRange.PROP_NAME_START_DATE + "= (sdate) for explicit date range"),
                        "Failed to load StandardDateRange");
                return null;
            }

            final Date e = SimpleProperties.loadDate(p, StandardDateRange.PROP_NAME_END_DATE, null);
            if (e == null) {
                Debug.logWarning(Debug.sdk, new IllegalArgumentException("missing/invalid required property "
                        + StandardDateRange.PROP_NAME_END_DATE + "= (edate) for explicit date range"),
                        "Failed to load StandardDateRange");
                return null;
            }

            return new StandardDateRange(s, e);
        }

        // non-advanced range property sets
        Date f = SimpleProperties.loadDate(p, StandardDateRange.PROP_NAME_FOCUS_DATE, null);
        if (f == null) {
            // the 'all' unit does not need a focus date; it falls back to now
            if (u == 15) {
                f = new Date();
            } else {
                // Any standard unit other than 'all' cannot be placed without a focus date, so the
                // load is rejected with a warning.
                Debug.logWarning(Debug.sdk, new IllegalArgumentException("missing required property "
                        + StandardDateRange.PROP_NAME_FOCUS_DATE + "= (focus)"), "Failed to load StandardDateRange");
                return null;
            }
        }

        // Missing slice properties load as zero, which yields just the one unit that contains the
        // focus date.
        return new StandardDateRange(f, u, SimpleProperties.loadInt(p, StandardDateRange.PROP_NAME_BACKWARD_SLICE, 0),
                SimpleProperties.loadInt(p, StandardDateRange.PROP_NAME_FORWARD_SLICE, 0));
    }

    /**
     * An explicit range writes begin and end and removes the slice keys. A standard range writes
     * unit, focus and slices and removes begin and end. A null range removes all six keys.
     */
    public static final void save(
            final PutProperty p,
            final StandardDateRange r) {

        if (r == null) {
            p.removeProperty(StandardDateRange.PROP_NAME_RANGE_UNIT);
            p.removeProperty(StandardDateRange.PROP_NAME_FOCUS_DATE);
            p.removeProperty(StandardDateRange.PROP_NAME_BACKWARD_SLICE);
            p.removeProperty(StandardDateRange.PROP_NAME_FORWARD_SLICE);
            p.removeProperty(StandardDateRange.PROP_NAME_START_DATE);
            p.removeProperty(StandardDateRange.PROP_NAME_END_DATE);
        } else if (r.rangeUnit == 0) {
            SimpleProperties.saveInt(p, StandardDateRange.PROP_NAME_RANGE_UNIT, 0);
            SimpleProperties.saveDate(p, StandardDateRange.PROP_NAME_START_DATE, r.getBeginDate());
            SimpleProperties.saveDate(p, StandardDateRange.PROP_NAME_END_DATE, r.getEndDate());
            p.removeProperty(StandardDateRange.PROP_NAME_BACKWARD_SLICE);
            p.removeProperty(StandardDateRange.PROP_NAME_FORWARD_SLICE);
        } else {
            SimpleProperties.saveInt(p, StandardDateRange.PROP_NAME_RANGE_UNIT, r.rangeUnit);
            SimpleProperties.saveDate(p, StandardDateRange.PROP_NAME_FOCUS_DATE, r.getFocusDate());
            SimpleProperties.saveInt(p, StandardDateRange.PROP_NAME_FORWARD_SLICE, r.forwardExtension, 0);
            SimpleProperties.saveInt(p, StandardDateRange.PROP_NAME_BACKWARD_SLICE, r.backwardExtension, 0);
            p.removeProperty(StandardDateRange.PROP_NAME_START_DATE);
            p.removeProperty(StandardDateRange.PROP_NAME_END_DATE);
        }
    }

    /**
     * Builds the error for an unusable date string. cause is null when there is no parse
     * exception, as in the warning for an unrecognised focus string.
     */
    private static final MessageException createBadDateStringException(
            final String dateStr,
            final String dateName,
            final String formatDesc,
            final Exception cause) {
        return new MessageException("The range " + dateName + " date value '" + dateStr + "' could not be interpreted in "
                + formatDesc + " format.", cause);
    }

    /**
     * Set and validate a specific 'compact' date component.
     */
    private static final void setYYMMDD(
            final Calendar cal,
            final String dateStr,
            final boolean twoDigitYear,
            final int HH,
            final int mm,
            final int ss,
            final String dateName) {

        final int yy;
        final int MM;
        final int dd;

        try {
            // Digits are read by position: the year is the first 2 or 4 characters, then two each
            // for month and day. Callers choose twoDigitYear from the string length, and longer
            // strings have their time digits read by the caller.
            final int yearDigits = twoDigitYear ? 2 : 4;
            yy = Integer.parseInt(dateStr.substring(0, twoDigitYear ? 2 : 4));
            // Calendar months start at 0, so a month written '03' becomes index 2.
            MM = Integer.parseInt(dateStr.substring(yearDigits, yearDigits + 2)) - 1;
            dd = Integer.parseInt(dateStr.substring(yearDigits + 2, yearDigits + 4));
        } catch (final NumberFormatException e) {
            throw createBadDateStringException(dateStr, dateName, "yyMMdd or yyyyMMdd", e);
        }

        int yyyy;
        if (twoDigitYear) {
            // Two-digit years pivot at 50: 51 to 99 become 1951 to 1999, and 00 to 50 become 2000
            // to 2050.
            yyyy = (yy > 50 ? yy + 1900 : yy + 2000);
        } else {
            yyyy = yy;
        }

        // Date parts are not range-checked here, so a value such as month 13 or day 32 is left to
        // the calendar's leniency to accept or roll over.
        StandardDateRange.cal_set(cal, yyyy, MM, dd, HH, mm, ss);
    }

    /**
     * Set the time on the calendar. Do not clear the date components.
     */
    private static void cal_set_time(
            final Calendar cal,
            final int HH,
            final int mm,
            final int ss) {
        // Only the time fields change, so a date chosen earlier, such as the last day of a
        // quarter, is kept.
        cal.set(Calendar.HOUR_OF_DAY, HH);
        cal.set(Calendar.MINUTE, mm);
        cal.set(Calendar.SECOND, ss);
        cal.clear(Calendar.MILLISECOND);
    }

    private static void cal_set(
            final Calendar cal,
            final int yyyy,
            final int MM,
            final int dd,
            final int HH,
            final int mm,
            final int ss) {
        // Calendar.set with six fields leaves milliseconds untouched, so they are cleared
        // separately. Otherwise the milliseconds of the calendar's earlier time would leak into
        // the range bounds.
        cal.set(yyyy, MM, dd, HH, mm, ss);
        cal.clear(Calendar.MILLISECOND);
    }

    /**
     * Days per month, indexed by Calendar month 0 to 11, with February's common-year length;
     * days_in_month adds the leap day.
     */
    private static final int[] DAYS_IN_MONTHS = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    public static final int days_in_month(
            final int mon,
            final int yr) {

        // Ensure the month value is valid, not a negative number.
        if (mon < 0) {
            throw new IllegalArgumentException(mon + " < 0");
        }

        if (mon >= DAYS_IN_MONTHS.length) {
            throw new IllegalArgumentException(mon + " >= " + DAYS_IN_MONTHS.length);
        }

        final int day = DAYS_IN_MONTHS[mon];

        // Only February (index 1) in a leap year gets 29 days.
        return (mon == 1 && DateUtil.isLeapYear(yr)) ? day + 1 : day;
    }

    // e.g. '1376627045000r'
    private static final Date parseRawDate(
            final String dateStr) {

        // Accepts only a number followed by 'r'. The Long.MIN_VALUE default marks a failed
        // conversion, and it and any other negative value are rejected, so the result is null
        // unless a non-negative millisecond count was given.
        final int len = dateStr.length();
        if ((len > 1) && dateStr.charAt(len - 1) == 'r') {
            final long l = NativeTypeConversion.stringToLong(dateStr.substring(0, len - 1), Long.MIN_VALUE);
            if (l >= 0) {
                return new Date(l);
            }
        }

        return null;
    }

    public static final ParsedDateValue parseFocusDate(
            final String sdate,
            final Calendar cal) {

        String focDateStr = StringUtils.trimToEmpty(sdate);
        int len = focDateStr.length();
        // Raw millisecond values are tried first and count as carrying a time of day.
        Date raw = StandardDateRange.parseRawDate(focDateStr);
        if (raw != null) {
            cal.setTime(raw);
            return new ParsedDateValue(raw, true, null);
        }

        // The remaining forms are told apart by length alone: 6 is yyMMdd, 8 is yyyyMMdd, 14 is
        // yyyyMMddHHmmss and 19 is the full URL date-time format. Date-only forms land at midnight
        // and report no time.
        switch (len) {
            case 6:
                setYYMMDD(cal, focDateStr, true, 0, 0, 0, "start/focus");
                return new ParsedDateValue(cal.getTime(), false, null);
            case 8:
                setYYMMDD(cal, focDateStr, false, 0, 0, 0, "start/focus");
                return new ParsedDateValue(cal.getTime(), false, null);
            case 14: {
                int HH, mm, ss;
                try {
                    // Characters 8 to 14 hold HHmmss. They are parsed here because setYYMMDD reads
                    // only the date digits and takes the time as arguments.
                    HH = Integer.parseInt(focDateStr.substring(8, 10));
                    mm = Integer.parseInt(focDateStr.substring(10, 12));
                    ss = Integer.parseInt(focDateStr.substring(12, 14));
                } catch (final NumberFormatException e) {
                    throw createBadDateStringException(focDateStr, "start/focus", "yyyyMMddHHmmss", e);
                }

                setYYMMDD(cal, focDateStr, false, HH, mm, ss, "start/focus");
                return new ParsedDateValue(cal.getTime(), true, null);
            }
            case 19: {
                final ParsedDateValue result = getParsedDateFromFullFormat(focDateStr, "start/focus");
                // The full format is parsed without the calendar, so the calendar is moved to the
                // result afterwards. parseDate reads the focus position back from cal.
                cal.setTime(result.getDate());
                return result;
            }
            default:
                // An empty or unrecognised string keeps the calendar's current day and drops its
                // time to midnight, so a null focus becomes midnight of the 'now' date. Only a
                // non-empty string is logged as a warning.
                cal_set(cal, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
                if (len > 0) {
                    Debug.logWarning(Debug.sdk, createBadDateStringException(focDateStr, "start/focus", "any known", null),
                            "Ignoring apparently invalid start/focus date string");
                }
                break;
        }

        return new ParsedDateValue(cal.getTime(), false, null);
    }

    public static final ParsedDateValue getParsedDateFromFullFormat(
            final String dateStr,
            final String errorName) {

        // A null string fails here, with errorName as the message, rather than inside the parser.
        Objects.requireNonNull(dateStr, errorName);
        final SimpleDateFormat parser = DateFormats.getUrlDateTimeFormat();

        try {
            return new ParsedDateValue(parser.parse(dateStr), true, null);
        } catch (final ParseException e) {
            /*
             * The '+' of the timezone offset may arrive as a space; replace spaces with '+' and try again.
             */
            if (dateStr.indexOf(' ') != -1) {
                try {
                    // The third value carries the corrected string; it is null when the input
                    // parsed as given.
                    String fixedSDate = StringUtils.replaceChars(dateStr, ' ', '+');
                    return new ParsedDateValue(parser.parse(fixedSDate), true, fixedSDate);
                } catch (ParseException x) {
                    Debug.logInfo(Debug.sdk, x, "Failed to parse 'fixed' sdate");
                }
            }

            // When the retry also fails, the error reports the original string and the first parse
            // exception.
            throw createBadDateStringException(dateStr, errorName, "yyyyMMddHHmmssZ", e);
        }
    }

    /**
     * Determine the standard date range from above components. The results are returned in the range array at the specified Date
     * indices.
     */
    public static final void determineRange(
            final Date sdate,
            final int rangeUnit,
            final int backwardExtension,
            final int forwardExtension,
            final Date[] range) {
        // Passes a null zone, so the zone is whatever the calendar factory uses for null. The
        // calendar also keeps its default first day of week rather than the locale's, which
        // parseDate sets.
        StandardDateRange.determineRange(sdate, rangeUnit, backwardExtension, forwardExtension, range, null);
    }

    private static final void determineRange(
            final Date sdate,
            final int rangeUnit,
            final int backwardExtension,
            final int forwardExtension,
            final Date[] range,
            final TimeZone tz) {

        final Calendar cal = DateFormats.getGregorianCalendar(tz);
        cal.setTime(sdate);

        StandardDateRange.determineRange(cal, rangeUnit, backwardExtension, forwardExtension, range);
    }

    /**
     * @param cal
     *            A calendar whose current date/time is used in determining the date range. The current date/time will be changed by
     *            this method.
     * @param rangeUnit
     *            The range unit which determines how the date range is set.
     * @param backwardExtension
     *            The number of units to extend range 'backward' from the 'NOW' day within the specified rangeUnit.
     * @param forwardExtension
     *            The number of units to extend range 'forward' from the 'NOW' day within the specified rangeUnit.
     * @param range
     *            An array of Date values of the 'range' which, upon return, represents the begin and end dates from 'cal'. Values
     *            will be SORTED as necessary.
     */
    public static final void determineRange(
            final Calendar cal,
            final int rangeUnit,
            final int backwardExtension,
            final int forwardExtension,
            final Date[] range) {

        // A null array, or one shorter than two, is ignored silently and nothing is computed.
        if ((range == null) || (range.length < 2)) {
            return;
        }

        if (rangeUnit == 0) {
            return; // no-op: must be supplied from explicit dates
        }

        // Focus day, month and year are captured before any change, because each case moves the
        // calendar to the begin bound and then rebuilds the end bound from these values.
        final int dy = cal.get(Calendar.DATE);
        final int mon = cal.get(Calendar.MONTH);
        int yr = cal.get(Calendar.YEAR);

        switch (rangeUnit) {
            case 10: { // day
                if (backwardExtension != 0) {
                    cal.add(Calendar.DATE, -backwardExtension);
                }

                // In the day unit, the begin keeps the focus time of day; only the end is pinned
                // to 23:59:59.
                range[0] = cal.getTime();

                // hour not needed; set to end of day
                cal_set(cal, yr, mon, dy, 23, 59, 59);
                // Adding forwardExtension to the day field relies on calendar leniency to carry
                // past the month's end. For example, the 30th of a 30-day month with forward 2
                // gives the 2nd of the next month at 23:59:59.
                cal_set(cal, yr, mon, cal.get(Calendar.DATE) + forwardExtension, 23, 59, 59);

                range[1] = cal.getTime();
                break;
            }
            case 11: { // week
                // First Day Of Week is determined by the calendar

                int currentWeekOffset = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;

                // The offset counts days since the week's first day. With Monday (2) as first day
                // and a Thursday (5) focus it is 3, so stepping back 3 days plus 7 per backward
                // week reaches that week's first day.
                cal.add(Calendar.DATE, -(currentWeekOffset + 7 * backwardExtension));

                cal_set(cal, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
                range[0] = cal.getTime();

                /*
                 * need to reset the dates. Otherwise this will cause the next cal.add to be calculated off of last set of cal.adds
                 */
                cal_set(cal, yr, mon, dy, 23, 59, 59);

                // Recomputed after the reset so it refers to the focus day again. Moving by
                // -offset + 6 lands on the week's last day (Thursday: -3 + 6 = +3, a Sunday), plus
                // 7 days per forward week.
                currentWeekOffset = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;

                cal.add(Calendar.DATE, -currentWeekOffset + 6 + 7 * forwardExtension);

                cal_set(cal, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 23, 59, 59);
                range[1] = cal.getTime();
                break;
            }
            case 12: { // month
                // Calendar.add may clamp the day, for example a 31st moved back one month becomes
                // that month's last day. That does not matter here because the day is replaced by
                // 1 right after.
                cal.add(Calendar.MONTH, -backwardExtension);

                /*
                 * first day of month
                 */
                cal_set(cal, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
                range[0] = cal.getTime();

                /*
                 * reset cal to original time. See comment above re: week
                 */
                cal_set(cal, yr, mon, dy, 23, 59, 59);

                // The end month is computed arithmetically; floorDiv and floorMod carry whole
                // years in both directions. Index 10 plus 3 gives index 1 of the next year, and
                // index 1 minus 3 gives index 10 of the previous year, whose length days_in_month
                // then supplies.
                int md = mon + forwardExtension;
                yr += Math.floorDiv(md, MONTHS_PER_YEAR);
                md = Math.floorMod(md, MONTHS_PER_YEAR);
                /*
                 * last day of month
                 */
                cal_set(cal, yr, md, days_in_month(md, yr), 23, 59, 59);
                range[1] = cal.getTime();
                break;
            }

            case 13: { // quarter

                // Start month of the quarter by integer division, so index 7 gives 6. This is
                // still the focus month because cal has not moved yet.
                final int startMonth = (cal.get(Calendar.MONTH) / MONTHS_PER_QUARTER) * MONTHS_PER_QUARTER;

                // start with the 1st day of the quarter that cal is set on.
                cal_set(cal, yr, startMonth, 1, 0, 0, 0);

                if (backwardExtension != 0) {
                    // Backward quarters are counted in months from the first of the quarter, so no
                    // day clamping can occur.
                    cal.add(Calendar.MONTH, -backwardExtension * MONTHS_PER_QUARTER);
                }

                range[0] = cal.getTime();

                /*
                 * reset to the focus quarter start to ensure we get the correct year and month when roll-forward
                 */
                cal_set(cal, yr, startMonth, 1, 0, 0, 0);

                // set month to the last month of quarter
                cal.add(Calendar.MONTH, 2); // in the quarter

                // set cal to last day of the last month of quarter
                cal.set(Calendar.DATE, days_in_month(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR))); // last day of month

                // The day was already set to the last day of the quarter's final month, and
                // cal_set_time leaves the date untouched.
                cal_set_time(cal, 23, 59, 59);

                if (forwardExtension != 0) {
                    // Calendar.add keeps or clamps the day: three months on from a 30th can stay
                    // on the 30th of a 31-day month. The last day is therefore set again after the
                    // move.
                    cal.add(Calendar.MONTH, forwardExtension * MONTHS_PER_QUARTER);
                    cal.set(Calendar.DATE, days_in_month(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR))); // last day of month
                }

                range[1] = cal.getTime();
                break;
            }
            case 14: { // year
                // Year bounds are fixed: 1 January of year minus backward at midnight, through 31
                // December of year plus forward at 23:59:59.
                cal_set(cal, yr - backwardExtension, 0, 1, 0, 0, 0);
                range[0] = cal.getTime();

                // reset to the original time (see week comment)
                cal_set(cal, yr, mon, dy, 23, 59, 59);
                cal_set(cal, yr + forwardExtension, Calendar.DECEMBER, 31, 23, 59, 59);
                range[1] = cal.getTime(); // last day of year
                break;
            }
            case 15: { // all

                // The server's all-time start date is used only when it has a current journal;
                // otherwise the calendar's own date is the start.
                if (ServerConfiguration.getInstance().getServer().hasCurrentJournal()) {
                    cal.setTime(ServerConfiguration.getInstance().getServer().getStartDateForAllTime());
                }
                cal_set(cal, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
                range[0] = cal.getTime();
                // The end is the current system time, not the calendar's date or time.
                range[1] = new Date();
                break;
            }
            default: {
                // Unknown units leave the begin and end entries as they were.
                Debug.logWarning("Unknown standard date range unit " + rangeUnit);
                break;
            }
        }

        // Swapping keeps begin not after end, for example when negative extensions would invert
        // the bounds.
        if (range[0].after(range[1])) {
            final Date tmp = range[0];
            range[0] = range[1];
            range[1] = tmp;
        }
    }

    /**
     * 0 marks an explicit range whose begin and end were given directly; 10 to 15 are standard
     * units whose bounds come from determineRange.
     */
    private int rangeUnit = 0; // range unit
    /**
     * Indexed by SDATE, EDATE and CURDATE; all three are filled during construction.
     */
    private final Date[] range; // Date[3]
    /**
     * Extension counts in the range unit. After string parsing they hold the numbers written after
     * '*' minus one.
     */
    private int forwardExtension = 0;
    private int backwardExtension = 0;
    /**
     * True when the parsed focus, or a full-timestamp end string, carried a time of day.
     */
    private boolean time = false;
    /**
     * True only when the string constructor received a null end and fell back to the default unit.
     */
    private final boolean isDefaultRangeUnit;
    /**
     * Zone for the calendar used in string parsing; a null argument falls back to the current
     * thread's zone.
     */
    private final TimeZone useZone;

    public StandardDateRange(
            final String sdate,
            final String edate) {
        // Uses the current time as 'now', so a missing or unrecognised focus resolves to midnight
        // of the current day.
        this(sdate, edate, new Date());
    }

    /**
     * Construct a standard date range from a starting (focus) date and an ending date.
     * 
     * @param sdate
     *            The starting (focus) date.
     * @param edate
     *            The ending date, which may be a standard range unit name such as 'day', 'month', etc. If 'null' the default
     *            range unit is used.
     * @param now
     *            The 'now' time, which, when present, is used as the focused date for the range. If 'null' the current time is
     *            used.
     */
    public StandardDateRange(
            final String sdate,
            String edate,
            final Date now) {

        if (edate == null) {
            isDefaultRangeUnit = true;
            edate = StandardDateRange.getDefaultEdate();
        } else {
            isDefaultRangeUnit = false;
        }
        range = new Date[DATESZ];

        useZone = getUseZone(null);

        // useZone must be set before this call, because parseDate builds its calendar in that
        // zone.
        parseDate(sdate, edate, now);
    }

    public StandardDateRange(
            final Date startDate,
            final int rangeUnit) {
        this(startDate, rangeUnit, (TimeZone) null);
    }

    public StandardDateRange(
            final Date sdate,
            final int rangeUnit,
            final TimeZone tz) {
        this(sdate, rangeUnit, 0, 0, tz);
    }

    public StandardDateRange(
            final Date startDate,
            final int rangeUnit,
            final int backwardExtension,
            final int forwardExtension) {
        this(startDate, rangeUnit, backwardExtension, forwardExtension, null);
    }

    public StandardDateRange(
            final Date startDate,
            final int rangeUnit,
            final int backwardExtension,
            final int forwardExtension,
            final TimeZone tz) {

        this.isDefaultRangeUnit = false;
        // Unit 0 would mean explicit bounds, which this constructor lacks, so it is turned into
        // the day unit (10).
        this.rangeUnit = rangeUnit == 0 ? 10 : rangeUnit;
        range = new Date[DATESZ];
        range[CURDATE] = startDate;

        this.backwardExtension = backwardExtension;
        this.forwardExtension = forwardExtension;

        this.useZone = getUseZone(tz);

        // The focus date is stored unchanged while begin and end are derived; the calendar gets tz
        // as passed, not useZone.
        determineRange(startDate, this.rangeUnit, backwardExtension, forwardExtension, range, tz);
    }

    public StandardDateRange(
            final Date begin,
            final Date end) {

        this.isDefaultRangeUnit = false;

        range = new Date[DATESZ];
        // Begin and end are stored as given and not reordered; the focus is the begin date.
        range[SDATE] = begin;
        range[EDATE] = end;
        range[CURDATE] = begin;
        rangeUnit = 0;

        this.forwardExtension = 0;
        this.backwardExtension = 0;

        this.useZone = getUseZone(null);
    }

    public String toString() {
        return "[" + range[0] + " - " + range[1] + "] (" + range[2] + ") u=" + rangeUnit;
    }

    public int getRangeUnit() {
        return rangeUnit;
    }

    public Date getFocusDate() {
        return range[CURDATE];
    }

    public Date getBeginDate() {
        return range[SDATE];
    }

    public Date getEndDate() {
        return range[EDATE];
    }

    public int getForwardExtend() {
        return forwardExtension;
    }

    public final int getBackwardExtend() {
        return backwardExtension;
    }

    public final boolean hasTime() {
        return time;
    }

    public final boolean isDefaultRangeUnit() {
        return isDefaultRangeUnit;
    }

    private final void parseDate(
            final String sdate,
            String edate,
            final Date now) {

        // The week's first day comes from the current i18n locale, which the week unit depends on.
        final Calendar cal = DateFormats.getGregorianCalendar(useZone);
        cal.setFirstDayOfWeek(Calendar.getInstance(i18n.getLocale().getLocale()).getFirstDayOfWeek());

        // Without now, the calendar keeps the time it was created with.
        if (now != null) {
            cal.setTime(now);
        }

        // parseFocusDate moves the calendar to the focus date, and everything below builds on that
        // position.
        ParsedDateValue parsedFocusDate = parseFocusDate(sdate, cal);
        range[CURDATE] = parsedFocusDate.getDate();
        time = parsedFocusDate.hasTime();
        // Both start at 1 so that, after the later decrement, a plain unit name gives zero
        // extensions.
        int monthsBack = 1;
        int monthsForward = 1;

        /*
         * The end date may carry extensions after a '*': either 'back-forward' or just 'forward', e.g. 'week*2-3'. The values
         * are stored reduced by one.
         */
        if (edate != null) {

            int ind = edate.indexOf('*');
            // A '*' at position 0 is not treated as a separator, so the whole string is kept as
            // the unit name.
            if (ind > 0) {
                final String parm = edate.substring(ind + 1);
                edate = edate.substring(0, ind);
                int sep = parm.indexOf('-');
                // 'week*2-3' gives back 2 and forward 3, stored as 1 and 2. A bad number in this
                // two-part form throws NumberFormatException, while the single-number form only
                // logs and keeps the default.
                if (sep > 0) {
                    // Before and after
                    monthsBack = Integer.parseInt(parm.substring(0, sep));
                    monthsForward = Integer.parseInt(parm.substring(sep + 1));
                } else {
                    try {
                        monthsForward = Integer.parseInt(parm);
                    } catch (NumberFormatException nfe) {
                        Debug.logInfo(Debug.sdk, nfe, "Invalid int for date range forward extension " + parm);
                    }
                }
            }

            monthsBack--;
            monthsForward--;

            // Using calendar to push forward/backward based on range unit.
            int dy = cal.get(Calendar.DATE);
            int mon = cal.get(Calendar.MONTH);
            int yr = cal.get(Calendar.YEAR);

            // The name is lowercased before lookup; a non-zero result selects a standard unit and
            // skips all explicit end parsing.
            int tmp = getRangeUnit(StringUtils.lowerCase(edate), 0);
            if (tmp != 0) {
                rangeUnit = tmp;
            } else if ("now".equalsIgnoreCase(edate)) { /* calculate a date range from-to 'now' */
                rangeUnit = 0;
                // cal still holds the focus date here, so it becomes the begin.
                range[SDATE] = cal.getTime(); // focus date
                range[EDATE] = new Date(); // now
            } else {
                // check for raw time
                Date d = parseRawDate(edate);
                if (d != null) {
                    rangeUnit = 0;
                    range[SDATE] = cal.getTime();

                    // set to and get the raw time
                    cal.setTime(d);
                    // A raw end is stored exactly as given, and cal is moved to it.
                    range[EDATE] = d;
                } else {
                    // Other end strings are told apart by length, as for the focus. Date-only ends
                    // close at 23:59:59 of that day, and each of these forms makes the range
                    // explicit.
                    switch (edate.length()) {
                        case 6:
                            /*
                             * assumes yyMMdd
                             */

                            // set the relative/from day.
                            range[SDATE] = cal.getTime();

                            setYYMMDD(cal, edate, true, 23, 59, 59, "end");
                            range[EDATE] = cal.getTime();

                            rangeUnit = 0;
                            break;
                        case 8:
                            /*
                             * assumes yyyyMMdd
                             */
                            range[SDATE] = cal.getTime();

                            setYYMMDD(cal, edate, false, 23, 59, 59, "end");
                            range[EDATE] = cal.getTime();

                            rangeUnit = 0;
                            break;
                        case 14: {
                            range[SDATE] = cal.getTime();

                            int HH, mm, ss;
                            try {
                                HH = Integer.parseInt(edate.substring(8, 10));
                                mm = Integer.parseInt(edate.substring(10, 12));
                                ss = Integer.parseInt(edate.substring(12, 14));
                            } catch (final NumberFormatException e) {
                                throw createBadDateStringException(edate, "end", "yyyyMMddHHmmss", e);
                            }

                            setYYMMDD(cal, edate, false, HH, mm, ss, "end");
                            range[EDATE] = cal.getTime();

                            // A full-timestamp end marks the range as timed even when the focus
                            // had no time.
                            time = true;
                            rangeUnit = 0;

                            break;
                        }
                        case 19: {
                            range[SDATE] = cal.getTime();

                            // Same space-to-plus retry as getParsedDateFromFullFormat, except that
                            // the corrected string is not kept.
                            SimpleDateFormat parser = DateFormats.getUrlDateTimeFormat();
                            try {
                                range[EDATE] = parser.parse(edate);
                            } catch (ParseException e) {
                                if (edate.indexOf(' ') != -1) {
                                    try {
                                        String fixedEdate = StringUtils.replaceChars(edate, ' ', '+');
                                        range[EDATE] = parser.parse(fixedEdate);
                                    } catch (ParseException x) {
                                        Debug.logInfo(Debug.sdk, x, "Failed to parse 'fixed' edate");
                                        throw createBadDateStringException(edate, "end date", "yyyyMMddHHmmssZ", e);
                                    }
                                } else {
                                    throw createBadDateStringException(edate, "end date", "yyyyMMddHHmmssZ", e);
                                }
                            }

                            time = true;
                            rangeUnit = 0;

                            break;
                        }
                        default:
                            // An end string matching none of the above becomes a day range counted
                            // from the focus day. 'x*2-3' spans one day back to two days forward,
                            // and the begin keeps the focus time of day.
                            if (monthsBack != 0) {
                                cal.add(Calendar.DATE, -monthsBack);
                            }

                            range[SDATE] = cal.getTime(); // from day

                            /* hour not needed; set to end of day */
                            cal_set(cal, yr, mon, dy, 23, 59, 59);
                            cal_set(cal, yr, mon, (cal.get(Calendar.DATE) + monthsForward), 23, 59, 59);

                            range[EDATE] = cal.getTime(); // to day
                            rangeUnit = 0;
                            break;
                    }
                }
            }

            // a standard range unit derives begin and end from the focus date and extensions
            if (rangeUnit != 0) {
                // Extensions are passed already reduced: 'month*2' gives forward 1, which is the
                // focus month plus the next one.
                determineRange(cal, rangeUnit, monthsBack, monthsForward, range);
            }

        } else {
            // Reached only with a null edate: a single instant with the day unit.
            range[SDATE] = cal.getTime();
            range[EDATE] = range[SDATE];
            rangeUnit = 10;
        }

        // An explicit end before the focus is swapped so that begin precedes end.
        if (range[SDATE].after(range[EDATE])) {
            final Date tmp = range[SDATE];
            range[SDATE] = range[EDATE];
            range[EDATE] = tmp;
        }
        // Stored for every outcome, including explicit ranges, where they affected only the
        // fallback day range.
        forwardExtension = monthsForward;
        backwardExtension = monthsBack;
    }

}
