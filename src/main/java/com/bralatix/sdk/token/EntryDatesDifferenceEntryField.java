/*
 * Base for fields whose value is the span between two dates of an entry, with subclasses supplying
 * the start and end dates. getDatesDifference validates the pair into a DatesDifference, which
 * measures the span between all-day-adjusted instants, formats it as a duration and can publish
 * the date names into a template scope. Values carry the span in milliseconds as their raw value.
 * Filter terms that parse to a non-negative millisecond count match entries whose span equals it
 * exactly; other text falls back to string matching.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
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

//not intended for client plugin extension
public abstract class EntryDatesDifferenceEntryField extends EntryField
{
	/**
	 * An ordered start/end pair; only createInstance builds it, and it rejects an end before the
	 * start.
	 */
	public static final class DatesDifference
	{
		public static final DatesDifference createInstance(UTCDisplayDate start, UTCDisplayDate end)
		{
			Objects.requireNonNull(start, "start date");
			Objects.requireNonNull(end, "end date");
			final Instant startInstance = start.getAdjustedDate().toInstant();
			final Instant endInstance = end.getAdjustedDate().toInstant();
			// Equal instants pass, giving a zero-length span.
			if (endInstance.isBefore(startInstance))
			{
				throw new IllegalArgumentException(endInstance + " < " + startInstance);
			}
			return new DatesDifference(start, end);
		}
		
		private final UTCDisplayDate start;
		private final UTCDisplayDate end;
	
		private DatesDifference(UTCDisplayDate start, UTCDisplayDate end)
		{
			this.start = start;
			this.end = end;
		}
		
		public final UTCDisplayDate getStartDate()
		{
			return start;
		}
		
		public final UTCDisplayDate getEndDate()
		{
			return end;
		}
		
		public final Date getAdjustedStartDate()
		{
			return DateUtil.getDateAdjustedForAllDay(start);
		}
		
		public final Date getAdjustedEndDate()
		{
			return DateUtil.getDateAdjustedForAllDay(end);
		}
		
		public final Interval asInterval()
		{
			// Interval.of throws if the all-day-adjusted end falls before the adjusted start.
			return Interval.of(getAdjustedStartDate().toInstant(), getAdjustedEndDate().toInstant());
		}
		
		public final Duration asDuration()
		{
			return asInterval().toDuration();
		}
		
		public final long getRawValue()
		{
			// The span in milliseconds; e.g. adjusted instants 2.5 hours apart give 9000000.
			return asDuration().toMillis();
		}
		
		public final String getDisplayValue(Context context, GetProperty props)
		{
			return DurationFormats.getDefaultFormattedDuration(context, props, asDuration());
		}
		
		public final void modifyScope(Scope scope)
		{
			// Each date whose type has a non-blank name sets startDateName or endDateName to that
			// name and a variable of that name to the date itself; untyped dates set nothing.
			setDateNameAndAuxiliaryVariable(scope, start, "startDateName");
			setDateNameAndAuxiliaryVariable(scope, end, "endDateName");
		}
		
		private final void setDateNameAndAuxiliaryVariable(Scope scope, UTCDisplayDate forDate, String nameVariableName)
		{
			final DateType type = forDate.getType();
			if (type != null)
			{
				final String dateName = type.getName();
				if (StringUtils.isNotBlank(dateName))
				{
					scope.setVariable(nameVariableName, dateName);
					scope.setVariable(dateName, forDate);
				}
			}
		}
	}
	
	public EntryDatesDifferenceEntryField(final Configuration config)
	{
		super(config);
	}
	
	@Override
	public final boolean supportsMultipleValues()
	{
		return false;
	}
	
	@Override
	public final ValueSet<DatesDifference> getValues(final Entry entry)
	{
		final DatesDifference value = getDatesDifference(entry);
		if (value == null)
		{
			return emptyValues();
		}
		// Single-valued: the one difference is wrapped through createDefaultDatesDifferenceValue.
		return new SingletonObjectValueSet<DatesDifference>(value, this::createDefaultDatesDifferenceValue);
	}
	
	@Override
	protected ValueDifferences<DatesDifference> getSupportedDifferences(Entry actual,  Entry old)
	{
		return getDefaultSupportedDifferences(getValues(actual), getValues(old));
	}
	
	public final DatesDifference getDatesDifference(final Entry taskEntry)
	{
		// A wrong type or a missing start or end yields null, which getValues turns into an empty
		// set.
		if (!matchesRequiredType(taskEntry))
		{
			return null;
		}
		final UTCDisplayDate start = getStartDate(taskEntry);
		if (start == null)
		{
			return null;
		}
		final UTCDisplayDate end = getEndDate(taskEntry);
		if (end == null)
		{
			return null;
		}
		try
		{
			return DatesDifference.createInstance(start, end);
		}
		catch (NullPointerException | IllegalArgumentException e)
		{
			Debug.logWarning(Debug.sdk, e, start + " to " + end + " doesn't appear to be a valid date range");
			return null;
		}
	}
	
	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context ctx, final String filterSearchTermValueText)
	{
		// Unparsable text becomes Long.MIN_VALUE and so takes the string branch along with real
		// negatives; e.g. "3600000" gives a one-hour duration value, while "-5" or "abc" give a
		// string value.
		final long durationMs = NativeTypeConversion.stringToLong(filterSearchTermValueText, Long.MIN_VALUE);
		if (durationMs < 0)
		{
			return createSimpleStringSearchValue(filterSearchTermValueText);
		}
		return new SimpleStaticValue<Long>(durationMs)
		{
			@Override
			public final String getDisplayValue(Context context, GetProperty props)
			{
				return DurationFormats.getDefaultFormattedDurationForMillis(context, props, durationMs);
			}
			
			@Override
			protected boolean match(Value<?> entryValue, final TextSearchMatchType matchType, final boolean caseSensitive)
			{
				final Object entryValueObj = entryValue.getValue();
				if (entryValueObj instanceof DatesDifference)
				{
					// Exact millisecond equality against the entry's span; other value types use
					// the inherited comparison.
					if (value.longValue() == ((DatesDifference)entryValueObj).asDuration().toMillis())
					{
						return true;
					}
					return false;
				}
				return super.match(entryValue, matchType, caseSensitive);
			}
		};
	}
	
	/**
	 * A null from either date getter leaves the entry without a value.
	 */
	protected abstract UTCDisplayDate getStartDate(Entry taskEntry);

	protected abstract UTCDisplayDate getEndDate(Entry taskEntry);
	
	private final Value<DatesDifference> createDefaultDatesDifferenceValue(DatesDifference dates)
	{
		return new SimpleStaticValue<DatesDifference>(dates)
		{
			@Override
			public final String getRawValue()
			{
				// The raw value is the span in milliseconds as a string; the display value goes
				// through the duration formatter.
				return NativeTypeConversion.longToString(value.getRawValue());
			}
			
			@Override
			public final String getDisplayValue(Context context, GetProperty props)
			{
				return value.getDisplayValue(context, props);
			}
			
			@Override
			public final void modifyScope(Scope scope)
			{
				value.modifyScope(scope);
			}
		};
	}
}
