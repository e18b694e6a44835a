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

import org.apache.commons.lang3.StringUtils;

/**
 * Description of a range of dates. Ranges are defined either by a begin and end date,
 * or by a <EM>focus date</EM> and a <EM>range unit</EM>.
 */
@SDL
public abstract class DateRange {
	/**
	 * getRangeUnit(String) matches these after trimming and lower-casing; getRangeUnitString
	 * returns them unchanged.
	 */
	public final static String DAY_STRING = "day";
	public final static String WEEK_STRING = "week";
	public final static String MONTH_STRING = "month";
	public final static String QUARTER_STRING = "quarter";
	public final static String YEAR_STRING = "year";
	public final static String ALL_STRING = "all";
	
	public static final String DATE_NOW = "now";
	public static final String DATE_TODAY = "today";

	/**
	 * DateRange without a range unit.
	 */
	public final static int NONE = 0;
	
	/**
	 * conveys a range containing one day.
	 */
	public final static int DAY = 10;

	/**
	 * conveys a range containing one week.
	 */
	public final static int WEEK = 11;

	/**
	 * conveys a range containing one month.
	 */
	public final static int MONTH = ((1 * 12) + 0);
	
	/**
	 * conveys a range containing one quarter.
	 */
	public final static int QUARTER = ((1 * 12) + 1);
	
	/**
	 * conveys a range containing one year.
	 */
	public final static int YEAR = 14;
	
	/**
	 * conveys a range containing all time.
	 */
	public final static int ALL = 15;
	
	/**
	 * equals dereferences date, so date must be non-null. fixedFormattedValue may be null in
	 * equals, hashCode and toString.
	 */
	@Beta
	public static final class ParsedDateValue {
		private final Date date;
		private final boolean hasTime;
		
		/**
		 * The fixed formatted value, or null.
		 */
		private final String fixedFormattedValue;
		
		public ParsedDateValue(final Date date, final boolean hasTime, final String fixedFormattedValue) {
			this.date = date;
			this.hasTime = hasTime;
			this.fixedFormattedValue = fixedFormattedValue;
		}
		
		@Override
		public final boolean equals(final Object other) {
			if (other instanceof ParsedDateValue) {
				final ParsedDateValue otherValue = (ParsedDateValue)other;
				if (date.equals(otherValue.date) && hasTime==otherValue.hasTime && Objects.equals(fixedFormattedValue, otherValue.fixedFormattedValue)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		@Override
		public final int hashCode() {
			return Objects.hash(date, hasTime, fixedFormattedValue);
		}
		
		@Override
		public final String toString() {
			// include timezone
			StringBuilder ret = new StringBuilder();
			ret.append("ParsedDateValue:{");
			ret.append(DateFormats.getTimeStampFormatWithTimeZone().format(date));
			ret.append("; had time: ");
			ret.append(hasTime);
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
			return fixedFormattedValue!=null;
		}
		
		public final String getFixedValue() {
			return fixedFormattedValue;
		}
	}
	
	public interface UrlParameters {
		String getSdate();
		
		String getEdate();
	}
	
	public static abstract class AbstractUrlParameters implements UrlParameters {
		private final DateFormat format;
		
		public AbstractUrlParameters(final DateFormat format) {
			super();
			this.format = format;
		}
		
		protected final String getFormatted(final Date date) {
			return format.format(date);
		}
	}
	
	/**
	 * Inner class: it reads the enclosing range's begin and end dates each time a getter is
	 * called.
	 */
	public final class SpecificDateRangeUrlParameters extends AbstractUrlParameters {
	
		public SpecificDateRangeUrlParameters(final DateFormat format) {
			super(format);
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * This implementation returns the result of {@link DateRange#getBeginDate()}
		 * formatted by the {@link DateFormat} passed in the constructor. 
		 */
		@Override
		public final String getSdate() {
			return getFormatted(getBeginDate());
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * This implementation returns the result of {@link DateRange#getEndDate()}
		 * formatted by the {@link DateFormat} passed in the constructor. 
		 */
		@Override
		public final String getEdate() {
			return getFormatted(getEndDate());
		}
	}
	
	/**
	 * Inner class: sdate is the enclosing range's focus date, and edate is its unit string plus
	 * any extension suffix.
	 */
	public final class FocusDateRangeUrlParameters extends AbstractUrlParameters {
		private final String defaultRangeUnit;
	
		public FocusDateRangeUrlParameters(final DateFormat format, final String defaultRangeUnit) {
			super(format);
			this.defaultRangeUnit = defaultRangeUnit;
		}

		@Override
		public final String getSdate() {
			return this.getFormatted(getFocusDate());
		}

		@Override
		public final String getEdate() {
			return getRangeUnitWithExtensions(getRangeUnit(), defaultRangeUnit, getForwardExtend(), getBackwardExtend());
		}
	}
	
	/**
	 * Convert the internal constant for a DateRange unit (i.e. {@link #DAY}) to the
	 * corresponding external string constant ({@link #DAY_STRING}). If the range unit is
	 * not valid, defaultRangeUnitString is returned.
	 * 
	 * @param rangeUnit the range unit to convert
	 * @param defaultRangeUnitString the value to return if rangeUnit is not valid
	 * @return the corresponding external string constant for rangeUnit, or defaultRangeUnitString
	 *         if rangeUnit is not valid
	 */
	public final static String getRangeUnitString(final int rangeUnit, final String defaultRangeUnitString) {
		String ret;
		switch (rangeUnit) {
			case DAY:
				ret = DAY_STRING;
				break;
			case WEEK:
				ret = WEEK_STRING;
				break;
			case MONTH:
				ret = MONTH_STRING;
				break;
			case QUARTER:
				ret = QUARTER_STRING;
				break;
			case YEAR:
				ret = YEAR_STRING;
				break;
			case ALL:
				ret = ALL_STRING;
				break;
			default:
				ret = defaultRangeUnitString;
		}
		return ret;
	}
	
	/**
	 * With both extensions zero or negative, only the unit string is returned. Backward then
	 * forward, each plus one: MONTH, forward 2, backward 1 gives "month*2-3".
	 */
	public final static String getRangeUnitWithExtensions(final int rangeUnit, final String defaultRangeUnitString, final int forwardExtension, final int backwardExtension) {
		String ret = getRangeUnitString(rangeUnit, defaultRangeUnitString);
		if (forwardExtension>0 || backwardExtension>0) {
			ret += ("*" + (backwardExtension + 1) + "-" + (forwardExtension + 1));
		}
		return ret;
	}

	/**
	 * Convert a range unit string to a DateRange unit value
	 * 
	 * @param rangeUnitStr the external string constant that corresponds to a range unit
	 * @param defaultRangeUnit the range unit to return if rangeUnitStr is not valid
	 * @return the internal constant for rangeUnitStr (i.e. {@link #DAY}), or defaultRangeUnit
	 *         if rangeUnitStr is not the external constant for a valid range unit.
	 */
	public static final int getRangeUnit(final String rangeUnitStr, final int defaultRangeUnit) {
		int ret;
		// Null, empty or whitespace input returns the default. Other text is trimmed and
		// lower-cased, so " Week " yields WEEK.
		if (StringUtils.isBlank(rangeUnitStr)) {
			ret = defaultRangeUnit;
		} else {
			switch (rangeUnitStr.trim().toLowerCase()) {
				case DAY_STRING:
					ret = DAY;
					break;
				case WEEK_STRING:
					ret = WEEK;
					break;
				case MONTH_STRING:
					ret = MONTH;
					break;
				case QUARTER_STRING:
					ret = QUARTER;
					break;
				case YEAR_STRING:
					ret = YEAR;
					break;
				case ALL_STRING:
				    ret = ALL;
				    break;
				default:
					ret = defaultRangeUnit;
			}
		}
		return ret;
	}
	
	/**
	 * @return the range unit represented by this range
	 */
	public abstract int getRangeUnit();

	/**
	 * If this range has no forward or backward extension, returns its range unit.
	 * Otherwise returns {@link #NONE}.
	 * 
	 * @return this range unit if the range is not extended, otherwise {@link #NONE}
	 */
	public int getExactRangeUnit() {
		// Any non-zero extension, negative included, gives NONE.
		return getForwardExtend() != 0 || getBackwardExtend() != 0 ? NONE : getRangeUnit();
	}
	
    /**
     * @return whether this DateRange represents "all time"
     */
    public boolean isAllTime() {
        boolean ret;
        if (getRangeUnit() == ALL) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * @param context  the context the date range is being evaluated from; may be null
     * @return whether this date range contains the current time
     */
    public boolean isCurrent(final Context context) {
        // Only the end date is compared, so a range lying wholly in the future also counts as
        // current. A now equal to the end date is not current.
        boolean ret;
        // all-time ranges are inherently current
        if (isAllTime()) {
            ret = true;
        } else {
            // determine the current date/time
            Date today;
            if (context != null) {
                // get a representation of "now" from the context
                today = context.getTodaysDate();
            } else {
                // no context - use system date and time
                today = new Date();
            }
            // current if today is before the end of the date range
            ret = today.before(getEndDate());
        }
        return ret;
    }
	
	@SDL(ignore=true)
	public boolean isDefaultRangeUnit() {
		return false;
	}

	/**
	 * @return the focus date
	 */
	public abstract Date getFocusDate();

	/**
	 * @return the first (inclusive) date in the range
	 */
	public abstract Date getBeginDate();
	
	/**
	 * @return the last (inclusive) date in the range
	 */
	public abstract Date getEndDate();

	/**
	 * Number of range units the range extends forward from the focus date.
	 */
	public abstract int getForwardExtend();
	
	/**
	 * Number of range units the range extends backward from the focus date.
	 */
	public abstract int getBackwardExtend();
	
	/**
	 * @return whether this range has time
	 */
	public abstract boolean hasTime();
	
	/**
	 * Return whether the range from {@link #getBeginDate()} to {@link #getEndDate()}
	 * is empty.
	 * 
	 * @return is the range to {@link #getBeginDate()} to {@link #getEndDate()} empty
	 */
	public boolean isEmpty() {
		boolean ret;
		// A range whose begin equals its end is not empty.
		if (getBeginDate().after(getEndDate())) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public final Predicate<Entry> asEntryCreationDatePredicate() {
		// Entries lacking a creation date never match.
		return asEntryStandardDatePredicate(Entry.StandardIntrinsicDateType.CREATED, false);
	}
	
	/**
	 * A null type fails when the predicate is built, not when it is used. Entries without that
	 * date match only if undefinedMatches is true.
	 */
	public final Predicate<Entry> asEntryStandardDatePredicate(final DateType type, final boolean undefinedMatches) {
		Objects.requireNonNull(type, "DateType");
		
		return entry -> {
			final UTCDisplayDate date = entry.getStandardDate(type);
			if (date==null) {
				return undefinedMatches;
			}
			return contains(date.getDate());
		};
	}
	
	/**
	 * @param d the date to query
	 * @return whether the date is within date range
	 */
	@SDL(ignore=true) public boolean includes(final Date d) {
		boolean inRange = false;

		// Both ends are inclusive, the same rule as contains(Date).
		if (getBeginDate().compareTo(d) <= 0) {
			if (getEndDate().compareTo(d) >= 0) {
				inRange = true;
			}
		}

		return inRange;
	}
	
	/**
	 * Return a range of the given unit, focused on the begin date or the end date of this range.
	 * 
	 * @return a "collapsed" copy of this range
	 */
	@SDL(ignore=true) public DateRange collapse(final int rangeUnit, final boolean gotoStartOfRange) {
		// The new range keeps the given unit but drops this range's extensions and time.
		return new StandardDateRange(gotoStartOfRange?getBeginDate():getEndDate(), rangeUnit);
	}

	/**
	 * Reused calendar instance that is initialized when needed.
	 */
	private Calendar cal = null;
	
	/**
	 * Returns the focus date moved by <code>offset</code> range units, without modifying
	 * the range itself. Offset may be positive or negative.
	 * 
	 * @param offset the number of "move units" to offset, maybe negative
	 * @return the focus date offset by <code>offset</code> move units
	 */
	private final Date moveFocusDate(final int offset) {

		if (cal == null) {
			cal = DateFormats.getGregorianCalendar();
		}
		cal.setTime(getFocusDate());

		int field, amount;
		switch (getRangeUnit()) {
			case DAY:
				field = Calendar.DAY_OF_MONTH;
				amount = 1;
				break;
			case WEEK:
				field = Calendar.DAY_OF_MONTH;
				amount = 7;
				break;
			case MONTH:
				field = Calendar.MONTH;
				amount = 1;
				break;
			case QUARTER:
				field = Calendar.MONTH;
				amount = 3;
				break;
			case YEAR:
				field = Calendar.YEAR;
				amount = 1;
				break;
			// ALL and unknown units add zero, leaving the focus date unchanged.
			default:
				field = Calendar.DAY_OF_MONTH;
				amount = 0;
		}
		// Calendar clamps to the month's length: Jan 31 moved by one MONTH gives the last day of
		// February, and one QUARTER adds 3 months.
		cal.add(field, (amount * offset));

		return cal.getTime();
	}

	/**
	 * Returns a range whose focus date is this range's focus date moved by
	 * <code>offset</code> range units, without modifying the range itself. Offset may be positive or negative.
	 * 
	 * @param offset the number of "move units" to offset, maybe negative
	 * @return the moved range
	 * @throws UnsupportedOperationException if this range does not have a range unit
	 */
	@SDL(ignore=true) public DateRange move(final int offset) throws UnsupportedOperationException {
	    final int rangeUnit = getRangeUnit();
		// ALL passes this check and returns a range with the same focus date, because its step is
		// zero.
		if (rangeUnit == NONE) {
			throw new UnsupportedOperationException("Not a focus date + unit DateRange.");
		}
		return new StandardDateRange(moveFocusDate(offset), rangeUnit);
	}
	
	@SDL(ignore=true)
	@Beta
	public final void setUrlParameters(final Context context, final TractionUrl url) {
		final UrlParameters urlParams = getUrlParameters(DateFormats.getUrlDateFormat());
		url.setSdate(urlParams.getSdate());
		url.setEdate(urlParams.getEdate());
		
		// The context must be non-null; normalsdate and normaledate come from the context's URL,
		// not from this range.
		final CTractionUrl contextUrl = context.getUrl();
	    url.setParameter("normalsdate", contextUrl.getSdate());
        url.setParameter("normaledate", contextUrl.getFqedate());
	    url.stickParameter("normalsdate");
        url.stickParameter("normaledate");
	}
	
	@SDL(ignore=true) public UrlParameters getUrlParameters(DateFormat format) {
		if (format==null) {
			format = DateFormats.getUrlDateFormat();
		}
		
		final int rangeUnit = getRangeUnit();
		// NONE ranges emit concrete begin and end dates. Other ranges emit focus date plus unit,
		// with "week" used when the unit has no string form.
		if (rangeUnit==NONE) {
			return new SpecificDateRangeUrlParameters(format);
		} else {
			return new FocusDateRangeUrlParameters(format, WEEK_STRING);
		}

	}
	
	@SDL(ignore = true) public DateRange createAllRange() {
		// The new range has zero forward and backward extension.
		return new StandardDateRange(this.getFocusDate(), ALL, 0, 0, null);
	}

	/**
	 * Returns true if this range contains <code>date</code>.
	 * @param date the date to check
	 * @return true if <code>date</code> is after or equal to the beginning date and before or equal to
	 * the ending date of this range
	 */
	@SDL(ignore=true) public boolean contains(final Date date) {
		if (!dateIsBeforeBegin(date) && !dateIsAfterEnd(date)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if this range contains <code>date</code> expressed as a UTC time value.
	 * @param date the date to check, expressed as a UTC time value
	 * @return true if <code>date</code> is after or equal to the beginning date and before or equal to
	 * the ending date of this range
	 */
	@SDL(ignore=true) public boolean contains(final long date) {
		if (!dateIsBeforeBegin(date) && !dateIsAfterEnd(date)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if <code>date</code> is before the beginning date of this range.
	 * @param date the date to check
	 * @return true if <code>date</code> is before the beginning date of this range
	 */
	@SDL(ignore=true) public boolean dateIsBeforeBegin(final Date date) {
		if (date.compareTo(getBeginDate()) < 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if <code>date</code> expressed as a UTC time value is before the beginning date of this range.
	 * @param date the date to check, expressed as a UTC time value
	 * @return true if <code>date</code> is before the beginning date of this range
	 */
	@SDL(ignore=true) public boolean dateIsBeforeBegin(final long date) {
		// Compares epoch milliseconds directly; a date equal to the begin time is inside.
		if (date < getBeginDate().getTime()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if <code>date</code> is after the ending date of this range.
	 * @param date the date to check
	 * @return true if <code>date</code> is after the ending date of this range
	 */
	@SDL(ignore=true) public boolean dateIsAfterEnd(final Date date) {
		if (date.compareTo(getEndDate()) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if <code>date</code> expressed as a UTC time value is after the ending date of this range.
	 * @param date the date to check, expressed as a UTC time value
	 * @return true if <code>date</code> is after the ending date of this range
	 */
	@SDL(ignore=true) public boolean dateIsAfterEnd(final long date) {
		// Strictly after, so a date equal to the end time is inside.
		if (date > getEndDate().getTime()) {
			return true;
		} else {
			return false;
		}
	}

}
