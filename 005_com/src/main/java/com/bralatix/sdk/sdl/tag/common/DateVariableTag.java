package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.sdl.tag.lang.TagUTCDisplayDateWithStaticDate;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;

public class DateVariableTag extends AbstractDateTag {
	@Override
	protected final UTCDisplayDate getUTCDisplayDate(Scope scope) {
		final Object val = VariableTag.getVariableValue(this, scope);
		// Pattern switch on the variable's type. The order matters only for values matching
		// several cases, and null is handled explicitly so the switch does not throw.
		return switch (val) {
			case null -> getDefaultUTCDisplayDate(scope);
			case UTCDisplayDate date -> date;
			case UTCCalendarDateRange range -> getUTCDisplayDateFromCalendarDateRange(scope, range);
			case Date date -> new TagUTCDisplayDateWithStaticDate(this, scope, date);
			default -> getUTCDisplayDateFromOtherValue(scope, val);
		};
	}

	/**
	 * Override this to return something other than the start date.
	 */
	protected UTCDisplayDate getUTCDisplayDateFromCalendarDateRange(Scope scope, UTCCalendarDateRange val) {
		// The start attribute's value chooses, else the start property (true when absent).
		if (getBooleanAttributeValue("start", scope, SimpleProperties.loadBoolean(getConfiguration(), "start", true))) return val.getStart();

		return val.getEnd();
	}
	
	protected UTCDisplayDate getUTCDisplayDateFromOtherValue(Scope scope, Object val) {
		Date date = getDateFromOtherValue(scope, val);
		if (date == null) {
			// With the base getDateFromOtherValue this branch is not reached, because parse
			// failures return today's date rather than null.
			logWarning(scope, new ConfigurationException(), "Don't know how to convert "+val+" to a UTCDisplayDate");
			return null;
		}
		
		return new TagUTCDisplayDateWithStaticDate(this, scope, date);
	}

	/**
	 * Called by {@link #getUTCDisplayDateFromOtherValue(Scope, Object)}.
	 * Override this to handle some other value types.
	 * 
	 * <p>The base version tries to parse the value as a numeric value
	 * representing the number of milliseconds since the epoch.
	 * @param scope
	 * @param val
	 * @return The date, or today's date if the value could not be parsed.
	 */
	protected Date getDateFromOtherValue(Scope scope, Object val) {
		try {
			// The value's toString() must be a plain decimal long, with no whitespace or decimals.
			return new Date(Long.parseLong(val.toString()));
		}
		catch (NumberFormatException e) {
			Debug.logWarning(Debug.sdl, e, "Failed to convert " + val + " to a Date (via Long conversion); defaulting to today's date");
		}
		return scope.getContext().getTodaysDate();
	}
	
	protected UTCDisplayDate getDefaultUTCDisplayDate(Scope scope) {
		Date date = getDefaultDate(scope);
		if (date == null) {
			logInfo(scope, new ConfigurationException(), "No variable and no default value was specified");
			return null;
		}
		
		return new TagUTCDisplayDateWithStaticDate(this, scope, date);
	}
	
	/**
	 * The date to use when there's no variable value.
	 * @return What to return, or {@code null} to return null.  The base version
	 * returns the value of the {@code default} property in the tag's
	 * configuration cast to a long.
	 * @see SimpleProperties#loadLong
	 */
	protected Date getDefaultDate(Scope scope) {
		final long l = SimpleProperties.loadLong(getConfiguration(), "default", Long.MIN_VALUE);
		// Long.MIN_VALUE from loadLong means no default is configured.
		if (l == Long.MIN_VALUE) return null;
		return new Date(l);
	}
}
