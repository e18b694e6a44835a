/*
 * Abstract date range that subclasses describe either by a focus date, a range unit and
 * forward/backward extensions, or by explicit begin and end dates when the unit is NONE. Unit
 * codes convert to and from strings through getRangeUnitString and getRangeUnit, and
 * getRangeUnitWithExtensions encodes extensions as a "unit*back-forward" token used as the URL
 * end-date value. getUrlParameters picks one of two inner parameter classes, which read the
 * enclosing range's getters on every call, and setUrlParameters writes their values onto a URL.
 * Membership tests treat begin and end as inclusive, and move, collapse and createAllRange return
 * new StandardDateRange instances rather than changing this one.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.DateFormats;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

@SDL
public abstract class DateRange {
    /**
     * Lower-case tokens that getRangeUnit(String) matches after trimming and lower-casing, and
     * that getRangeUnitString produces.
     */
    public static final String DAY_STRING = "day";
    public static final String WEEK_STRING = "week";
    public static final String MONTH_STRING = "month";
    public static final String QUARTER_STRING = "quarter";
    public static final String YEAR_STRING = "year";
    public static final String ALL_STRING = "all";

    public static final String DATE_NOW = "now";
    public static final String DATE_TODAY = "today";

    /**
     * Separators in the token built by getRangeUnitWithExtensions: '*' comes before the backward
     * count and '-' before the forward count.
     */
    public static final String SLICE_BACK_PREFIX = "*";
    public static final char SLICE_BACK_PREFIX_CHAR = '*';
    public static final String SLICE_FORWARD_PREFIX = "-";
    public static final char SLICE_FORWARD_PREFIX_CHAR = '-';

    public static final int NONE = 0; // Place-holder for no rangeUnit

    /**
     * Integer unit codes paired one-to-one with the *_STRING tokens above; moveFocusDate maps DAY
     * through YEAR to calendar steps.
     */
    public static final int DAY = 10;
    public static final int WEEK = 11;
    public static final int MONTH = 12;
    public static final int QUARTER = 13;
    public static final int YEAR = 14;
    public static final int ALL = 15;

    @Beta
    public static final class ParsedDateValue {
        private final Date date;
        private final boolean hasTime;
        private final String fixedFormattedValue;

        public ParsedDateValue(Date date, boolean hasTime, String fixedFormattedValue) {
            this.date = date;
            this.hasTime = hasTime;
            this.fixedFormattedValue = fixedFormattedValue;
        }

        @Override
        public final boolean equals(Object path) {
            if (path instanceof ParsedDateValue other) {
                // Expects date to be non-null; fixedFormattedValue may be null on either side and
                // is compared null-safely.
                return date.equals(other.date) && hasTime == other.hasTime
                        && Objects.equals(fixedFormattedValue, other.fixedFormattedValue);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(date, hasTime, fixedFormattedValue);
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();
            ret.append("ParsedDateValue:{");
            ret.append(DateFormats.getTimeStampFormatWithTimeZone().format(date));
            ret.append("; had time: ");
            ret.append(hasTime);
            // The fixed format is printed only when one was supplied.
            if (fixedFormattedValue != null) {
                ret.append(" (fixed format: ");
                ret.append(fixedFormattedValue);
                ret.append(')');
            }
            ret.append("}");

            return ret.toString();
        }

        public final Date getDate() {
            return date;
        }

        public final boolean hasTime() {
            return hasTime;
        }

        public final boolean hasFixedFormattedValue() {
            return fixedFormattedValue != null;
        }

        public final String getFixedValue() {
            return fixedFormattedValue;
        }
    }

    public interface UrlParameters {
        String getSdate();

        String getEdate();
    }

    public abstract static class AbstractUrlParameters implements UrlParameters {
        private final DateFormat format;

        public AbstractUrlParameters(DateFormat format) {
            this.format = format;
        }

        protected final String getFormatted(Date date) {
            return format.format(date);
        }
    }

    /**
     * Inner, non-static class: each getSdate/getEdate call reads the enclosing range's current
     * begin and end dates, so it can only be created from a DateRange instance.
     */
    public final class SpecificDateRangeUrlParameters extends AbstractUrlParameters {
        public SpecificDateRangeUrlParameters(DateFormat format) {
            super(format);
        }

        @Override
        public final String getSdate() {
            return getFormatted(getBeginDate());
        }

        @Override
        public final String getEdate() {
            return getFormatted(getEndDate());
        }
    }

    /**
     * Used for unit-based ranges: sdate is the formatted focus date, while edate is a unit token
     * rather than a date.
     */
    public final class FocusDateRangeUrlParameters extends AbstractUrlParameters {
        private final String defaultRangeUnit;

        public FocusDateRangeUrlParameters(DateFormat format, String defaultRangeUnit) {
            super(format);
            this.defaultRangeUnit = defaultRangeUnit;
        }

        @Override
        public final String getSdate() {
            return getFormatted(getFocusDate());
        }

        @Override
        public final String getEdate() {
            // defaultRangeUnit supplies the token for unit codes the switch does not know, such as
            // NONE.
            return DateRange.getRangeUnitWithExtensions(getRangeUnit(), defaultRangeUnit, getForwardExtend(),
                    getBackwardExtend());
        }
    }

    /**
     * Any unlisted code, including NONE, returns the caller's default string, which may itself be
     * null.
     */
    public static final String getRangeUnitString(int rangeUnit, String defaultRangeUnitString) {
        return switch (rangeUnit) {
        case DAY -> DAY_STRING;
        case WEEK -> WEEK_STRING;
        case MONTH -> MONTH_STRING;
        case QUARTER -> QUARTER_STRING;
        case YEAR -> YEAR_STRING;
        case ALL -> ALL_STRING;
        default -> defaultRangeUnitString;
        };
    }

    public static final String getRangeUnitWithExtensions(int rangeUnit, String defaultRangeUnitString,
            int forwardExtension, int backwardExtension) {
        final String rangeUnitString = getRangeUnitString(rangeUnit, defaultRangeUnitString);
        // Tokens carry counts one higher than the extensions; for example WEEK with forward 2 and
        // backward 0 gives "week*1-3". When both extensions are zero or negative, only the bare
        // unit string is returned.
        if (forwardExtension > 0 || backwardExtension > 0) {
            return new StringBuilder()
                    .append(rangeUnitString)
                    .append(SLICE_BACK_PREFIX)
                    .append(backwardExtension + 1)
                    .append(SLICE_FORWARD_PREFIX)
                    .append(forwardExtension + 1)
                    .toString();
        }
        else {
            return rangeUnitString;
        }
    }

    public static final int getRangeUnit(String rangeUnitStr, int defaultValue) {

        if (StringUtils.isBlank(rangeUnitStr)) {
            return defaultValue;
        }

        // Case and surrounding spaces are ignored, so " Month " yields MONTH (12), while an
        // unrecognised word such as "hour" yields defaultValue.
        return switch (rangeUnitStr.trim().toLowerCase()) {
        case DAY_STRING -> DAY;
        case WEEK_STRING -> WEEK;
        case MONTH_STRING -> MONTH;
        case QUARTER_STRING -> QUARTER;
        case YEAR_STRING -> YEAR;
        case ALL_STRING -> ALL;
        default -> defaultValue;
        };

    }

    /**
     * Uses the system clock when there is no context, otherwise the context's idea of today.
     */
    public static final Date getNow(Context context) {
        if (context == null) {
            return new Date();
        }
        else {
            return context.getTodaysDate();
        }
    }

    /**
     * Deferred form of getNow: the date is fetched on each get(), so Date::new gives the time of
     * each call rather than the time this supplier was created.
     */
    public static final Supplier<Date> loadNow(Context context) {
        if (context == null) {
            return Date::new;
        }
        else {
            return context::getTodaysDate;
        }
    }

    public abstract int getRangeUnit();

    /**
     * Reports the unit only for plain ranges; any forward or backward extension means the range is
     * not exactly one unit, so NONE is returned.
     */
    public int getExactRangeUnit() {
        if ((getForwardExtend() == 0) && (getBackwardExtend() == 0))
            return getRangeUnit();
        else
            return NONE;
    }

    public boolean isAllTime() {
        return getRangeUnit() == ALL;
    }

    /**
     * All-time ranges always count as current; otherwise the range is current while today is
     * strictly before its end date, so a range ending exactly now is not current.
     */
    public boolean isCurrent(Context context) {
        if (isAllTime())
            return true;
        Date today;
        if (context != null)
            today = context.getTodaysDate();
        else
            today = new Date();
        return today.before(getEndDate());
    }

    @SDL(ignore = true)
    public boolean isDefaultRangeUnit() {
        return false;
    }

    public abstract Date getFocusDate();

    public abstract Date getBeginDate();

    public abstract Date getEndDate();

    public abstract int getForwardExtend();

    public abstract int getBackwardExtend();

    public abstract boolean hasTime();

    @SDL(ignore = true)
    public boolean includes(Date date) {
        // Inclusive at both ends, giving the same result as contains(Date).
        return getBeginDate().compareTo(date) <= 0 && getEndDate().compareTo(date) >= 0;
    }

    @SDL(ignore = true)
    public DateRange collapse(int rangeUnit, boolean gotoStartOfRange) {
        // Builds a one-unit range anchored on either the begin or the end date.
        return new StandardDateRange((gotoStartOfRange ? getBeginDate() : getEndDate()), rangeUnit);
    }

    /**
     * Created lazily by moveFocusDate and reused for later calls on this instance; its time is
     * reset from the focus date before every shift.
     */
    private Calendar cal = null;

    private final Date moveFocusDate(int units) {
        // reuses a cached calendar to shift the focus date by the given number of range units
        if (cal == null) {
            cal = DateFormats.getGregorianCalendar();
        }
        cal.setTime(getFocusDate());
        int calendarField;
        int multiplier = 0;
        // Maps the unit to a calendar field and step: QUARTER with units = -2 adds -6 to MONTH,
        // and WEEK with units = 1 adds 7 days. NONE and ALL take the default branch, whose
        // multiplier of 0 leaves the focus date unchanged.
        switch (getRangeUnit()) {
        case DateRange.DAY:
            multiplier = 1;
            calendarField = Calendar.DAY_OF_MONTH;
            break;
        case DateRange.WEEK:
            multiplier = 7;
            calendarField = Calendar.DAY_OF_MONTH;
            break;
        case DateRange.MONTH:
            multiplier = 1;
            calendarField = Calendar.MONTH;
            break;
        case DateRange.QUARTER:
            multiplier = 3;
            calendarField = Calendar.MONTH;
            break;
        case DateRange.YEAR:
            multiplier = 1;
            calendarField = Calendar.YEAR;
            break;
        default:
            calendarField = Calendar.DAY_OF_MONTH;
            break;
        }
        cal.add(calendarField, units * multiplier);
        return cal.getTime();
    }

    @SDL(ignore = true)
    public DateRange move(int units) throws UnsupportedOperationException {
        final int rangeUnit = getRangeUnit();
        // 0 is NONE, a range of explicit begin and end dates with no unit to step by.
        if (rangeUnit == 0) {
            throw new UnsupportedOperationException("Not a focus date + unit DateRange.");
        }
        else {
            return new StandardDateRange(moveFocusDate(units), rangeUnit);
        }
    }

    @SDL(ignore = true)
    @Beta
    public final void setUrlParameters(Context context, TractionUrl url) {
        // Always formats with the URL date format, whatever format other callers of
        // getUrlParameters use.
        UrlParameters urlParams = getUrlParameters(DateFormats.getUrlDateFormat());
        url.setSdate(urlParams.getSdate());
        url.setEdate(urlParams.getEdate());

        // keep the current start and end date as sticky parameters
        CTractionUrl contextUrl = context.getUrl();
        // context must be non-null, since its URL is read directly; the end value comes from
        // getFqedate rather than getEdate.
        url.setParameter("normalsdate", contextUrl.getSdate());
        url.setParameter("normaledate", contextUrl.getFqedate());
        url.stickParameter("normalsdate");
        url.stickParameter("normaledate");
    }

    @SDL(ignore = true)
    public UrlParameters getUrlParameters(DateFormat format) {
        if (format == null) {
            format = DateFormats.getUrlDateFormat();
        }
        // Ranges without a unit become two formatted dates; unit ranges become the focus date plus
        // a unit token, with WEEK_STRING as the fallback token for codes that have no string.
        if (getRangeUnit() == NONE) {
            return new SpecificDateRangeUrlParameters(format);
        }
        else {
            return new FocusDateRangeUrlParameters(format, DateRange.WEEK_STRING);
        }
    }

    @SDL(ignore = true)
    public DateRange createAllRange() {
        // Keeps only the focus date, with unit ALL and zero extensions in both directions.
        return new StandardDateRange(getFocusDate(), DateRange.ALL, 0, 0, null);
    }

    public boolean isEmpty() {
        // Empty only when begin lies strictly after end; equal begin and end still contain that
        // single instant.
        return getBeginDate().after(getEndDate());
    }

    public final Predicate<Entry> asEntryCreationDatePredicate() {
        // Entries with no creation date never match.
        return asEntryStandardDatePredicate(Entry.StandardIntrinsicDateType.CREATED, false);
    }

    public final Predicate<Entry> asEntryStandardDatePredicate(DateType type, boolean undefinedMatches) {
        // Checked once when the predicate is built, not for each entry.
        Objects.requireNonNull(type, "DateType");
        return entry -> {
            UTCDisplayDate date = entry.getStandardDate(type);
            if (date == null) {
                // Entries lacking this date type pass or fail according to undefinedMatches.
                return undefinedMatches;
            }
            return contains(date.getDate());
        };
    }

    @SDL(ignore = true)
    public boolean contains(final Date date) {
        // Both bounds inclusive: a date equal to begin or to end is contained.
        return (!dateIsBeforeBegin(date) && !dateIsAfterEnd(date));
    }

    @SDL(ignore = true)
    public boolean contains(long rawDate) {
        // Millisecond variant that compares against getTime() of the bounds, so it agrees with the
        // Date overload.
        return (!dateIsBeforeBegin(rawDate) && !dateIsAfterEnd(rawDate));
    }

    @SDL(ignore = true)
    public boolean dateIsBeforeBegin(final Date date) {
        return (date.compareTo(getBeginDate()) < 0);
    }

    @SDL(ignore = true)
    public boolean dateIsBeforeBegin(long rawDate) {
        return (rawDate < getBeginDate().getTime());
    }

    @SDL(ignore = true)
    public boolean dateIsAfterEnd(final Date date) {
        return (date.compareTo(getEndDate()) > 0);
    }

    @SDL(ignore = true)
    public boolean dateIsAfterEnd(long rawDate) {
        return (rawDate > getEndDate().getTime());
    }

}
