package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * True only when the time= attribute, read as epoch milliseconds, is strictly later than the
 * context's today's date. A blank or non-numeric value logs a warning and yields false.
 */
public class DatePassed extends BooleanTag {
	@Override public final boolean isTrue(Scope scope) {
		Date date = getDate(scope);
		if (date == null) return false; // no usable time= attribute
		
		// The comparison is strict, so a time equal to today's date gives false.
		if (date.after(scope.getContext().getTodaysDate()))
			return true;
		
		return false;
	}
	
	protected Date getDate(Scope scope) {
		String dateTimeSpec = getAttributeValue("time", scope);
		if (StringUtils.isBlank(dateTimeSpec)) {
			logWarning(scope, new ConfigurationException("Missing/blank time= attribute."),
						"Can't determine a date/time for this comparison");
			return null;
		}
		
		// The time is given as milliseconds since the epoch.
		long dateTime = NativeTypeConversion.stringToLong(dateTimeSpec, Long.MIN_VALUE);
		// Because Long.MIN_VALUE is the failure marker, that literal value is rejected as well.
		if (dateTime == Long.MIN_VALUE) { // that's probably a misconfiguration!
			logWarning(scope, new ConfigurationException("Invalid time= attribute "+dateTimeSpec),
						"Can't determine a date/time for this comparison");
			return null;
		}
		return new Date(dateTime);
	}
}
