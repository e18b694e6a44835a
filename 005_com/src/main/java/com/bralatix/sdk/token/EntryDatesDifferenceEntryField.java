/*
 * Base for fields whose single value is the span between two dates that a subclass picks from an
 * entry. getDatesDifference collects the start and end and validates them into a DatesDifference.
 * getValues wraps that as a value whose raw form is milliseconds, whose display is a formatted
 * duration, and which publishes the dates' type names into a scope. A filter term that parses as
 * non-negative milliseconds matches a difference of exactly that length; anything else becomes a
 * plain string search.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.threeten.extra.Interval;

/**
 * Abstract base class for general EntryFields which calculate some
 * arbitrary difference between two dates.
 */
public abstract class EntryDatesDifferenceEntryField extends EntryField {

	public static final class DatesDifference {

		/**
		 * Rejects null dates and an end earlier than the start, compared on each date's adjusted
		 * instant. Equal instants give a zero-length difference.
		 */
		public static final DatesDifference createInstance(UTCDisplayDate start, UTCDisplayDate end) {
			Objects.requireNonNull(start, "start date");
			Objects.requireNonNull(end, "end date");
			Instant startInstance = start.getAdjustedDate().toInstant();
			Instant endInstance = end.getAdjustedDate().toInstant();
			if (endInstance.isBefore(startInstance)) {
				// Negative intervals are not allowed
				throw new IllegalArgumentException(endInstance + " < " + startInstance);
			} else {
				return new DatesDifference(start, end);
			}
		}

		private final UTCDisplayDate start;
		private final UTCDisplayDate end;

		private DatesDifference(UTCDisplayDate start, UTCDisplayDate end) {
			this.start = start;
			this.end = end;
		}

		public final UTCDisplayDate getStartDate() {
			return start;
		}

		public final UTCDisplayDate getEndDate() {
			return end;
		}

		/**
		 * The duration arithmetic below uses these all-day adjusted dates from DateUtil, not the
		 * instants checked in createInstance.
		 */
		public final Date getAdjustedStartDate() {
			return DateUtil.getDateAdjustedForAllDay(start);
		}

		public final Date getAdjustedEndDate() {
			return DateUtil.getDateAdjustedForAllDay(end);
		}

		public final Interval asInterval() {
			return Interval.of(getAdjustedStartDate().toInstant(), getAdjustedEndDate().toInstant());
		}

		public final Duration asDuration() {
			return asInterval().toDuration();
		}

		/**
		 * Milliseconds of the adjusted interval; for example, a 90-minute span gives 5,400,000.
		 */
		public final long getRawValue() {
			return asDuration().toMillis();
		}

		public final String getDisplayValue(Context context, GetProperty props) {
			return DurationFormats.getDefaultFormattedDuration(context, props, asDuration());
		}

		public final void modifyScope(Scope scope) {
			setDateNameAndAuxiliaryVariable(scope, this.start, "startDateName");
			setDateNameAndAuxiliaryVariable(scope, this.end, "endDateName");
		}

		/**
		 * Sets the name variable to the date type's name, and a variable of that name to the date
		 * itself. A date with no type or a blank name sets neither. When both dates share a type
		 * name, the end date's write replaces the start's.
		 */
		private final void setDateNameAndAuxiliaryVariable(Scope scope, UTCDisplayDate forDate, String nameVariableName) {
			DateType type = forDate.getType();
			if (type != null) {
				String dateName = type.getName();
				if (StringUtils.isNotBlank(dateName)) {
					scope.setVariable(nameVariableName, dateName);
					scope.setVariable(dateName, forDate);
				}
			}
		}
	}

	public EntryDatesDifferenceEntryField() {
	}

	/**
	 * Returning null for either date means the entry has no value for this field.
	 */
	protected abstract UTCDisplayDate getStartDate(Entry entry);

	protected abstract UTCDisplayDate getEndDate(Entry entry);

	@Override
	public final boolean supportsMultipleValues() {
		return false;
	}

	@Override
	public final ValueSet<DatesDifference> getValues(Entry entry) {
		DatesDifference difference = getDatesDifference(entry);
		if (difference == null) {
			return emptyValues();
		} else {
			return new SingletonObjectValueSet<DatesDifference, Value<DatesDifference>>(difference,
					this::createDefaultDatesDifferenceValue);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ValueDifferences<DatesDifference> getSupportedDifferences(Entry current, Entry previous) {
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}

	/**
	 * A wrong type, a missing start, a missing end or a rejected range each yields null, which
	 * getValues turns into an empty value set. Rejected ranges are also logged.
	 */
	public final DatesDifference getDatesDifference(Entry entry) {
		if (!matchesRequiredType(entry)) {
			return null;
		}

		UTCDisplayDate start = getStartDate(entry);
		if (start == null) {
			return null;
		}

		UTCDisplayDate end = getEndDate(entry);
		if (end == null) {
			return null;
		}

		try {
			return DatesDifference.createInstance(start, end);
		} catch (NullPointerException | IllegalArgumentException e) {
			Debug.logWarning(Debug.sdk, e, start + " to " + end + " doesn't appear to be a valid date range");
			return null;
		}
	}

	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
		// With Long.MIN_VALUE as the fallback, unparseable text counts as negative and takes the
		// string branch along with real negative numbers. For example, 3600000 matches a one-hour
		// difference exactly, while 1h is searched as text.
		long durationMs = NativeTypeConversion.stringToLong(filterSearchTermValueText, Long.MIN_VALUE);
		if (durationMs < 0) {
			return createSimpleStringSearchValue(filterSearchTermValueText);
		} else {
			return new SimpleStaticValue<Long>(durationMs) {
				@Override
				public final String getDisplayValue(Context context, GetProperty props) {
					return DurationFormats.getDefaultFormattedDurationForMillis(context, props, this.value);
				}

				@Override
				protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean caseSensitive) {
					Object entryValueObj = entryValue.getValue();
					// DatesDifference values are compared only by exact millisecond count,
					// ignoring match type and case; all other values use the inherited matching.
					if (entryValueObj instanceof DatesDifference) {
						if (this.value == ((DatesDifference) entryValueObj).asDuration().toMillis()) {
							return true;
						} else {
							return false;
						}
					} else {
						return super.match(entryValue, matchType, caseSensitive);
					}
				}
			};
		}
	}

	private final Value<DatesDifference> createDefaultDatesDifferenceValue(DatesDifference difference) {
		return new SimpleStaticValue<DatesDifference>(difference) {
			@Override
			public final String getRawValue() {
				// The raw form is the millisecond count as text, while the display value and scope
				// changes are delegated to the DatesDifference.
				return NativeTypeConversion.longToString(this.value.getRawValue());
			}

			@Override
			public final String getDisplayValue(Context context, GetProperty props) {
				return this.value.getDisplayValue(context, props);
			}

			@Override
			public final void modifyScope(Scope scope) {
				this.value.modifyScope(scope);
			}
		};
	}
}
