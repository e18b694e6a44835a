/*
 * Turns the tag's evaluated body into a Date. With the default parseformat "raw" the body is read
 * as epoch milliseconds; any other value is used as a SimpleDateFormat pattern, with parsetimezone
 * optionally setting the zone. An offset attribute, in milliseconds, is added to the result. When
 * the body cannot be parsed, the method falls back to the context's today's date.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class DateParser extends DateTag {
	public static final String ATTR_PARSE_FORMAT = "parseformat";
	public static final String ATTR_PARSE_TIMEZONE = "parsetimezone";
	public static final String ATTR_OFFSET = "offset";
	
	public static final String GMT = "GMT";
	
	protected String getDefaultParseFormat() { return "raw"; }
	
	/**
	 * An IOException yields "", which then fails a raw parse and produces today's date plus the
	 * offset.
	 */
	protected String getDateString(Scope scope) {
		try { return getEvalChildrenResult(scope); }
		catch (IOException e) { return ""; }
	}
	
	@Override public Date getDate(Scope scope) {
		String parseFormat = getAttributeValue(ATTR_PARSE_FORMAT,scope,getDefaultParseFormat());
		final String data = getDateString(scope);
		
		if (data == null)
          return null;
		
		if ("raw".equals(parseFormat)) {
			// Long.MIN_VALUE marks a failed parse, so a body holding exactly that value is also
			// treated as bad.
			long time = NativeTypeConversion.string2long(data,Long.MIN_VALUE);
			if (time != Long.MIN_VALUE)
				return new Date(time + getOffset(scope)); // raw values are milliseconds since the epoch
			else {
				logWarning(scope, new IllegalArgumentException("raw date value '"+data+"' (-> "+time+")"),
				"Can't parse raw date value.");
				// The raw fallback still applies the offset, unlike the fallback for the pattern
				// path.
				return new Date(scope.getContext().getTodaysDate().getTime() + getOffset(scope));
			}
		}
		else try {
			return getParsedDate(scope, data, parseFormat);
		}
		catch (Exception e) {
			Debug.logWarning(Debug.sdl, e, "Unexpected problem parsing date string '"+data+"'");
			Debug.logError(e, "Unexpected problem parsing date string '"+data+"'", scope);
			// On a pattern failure, today's date is returned without any offset.
			return scope.getContext().getTodaysDate();
		}
	}
	
	protected Date getParsedDate(Scope scope, String data, String parseFormat) throws ParseException {
		// A new formatter is built on each call; "current" selects the thread's zone, and other
		// IDs go to TimeZone.getTimeZone, which maps unknown IDs to GMT.
		SimpleDateFormat df = new SimpleDateFormat(parseFormat);
		String parseTimeZone = getAttributeValue(ATTR_PARSE_TIMEZONE, scope);
		if (parseTimeZone != null) {
			if ("current".equalsIgnoreCase(parseTimeZone))
				df.setTimeZone(ThreadLocalData.getTimeZone());
			else
				df.setTimeZone(TimeZone.getTimeZone(parseTimeZone));
		}
		
		Date parsedDate = df.parse(data);
		long offset = getOffset(scope);
		// For example, a parsed midnight with offset 3600000 becomes 01:00 of the same day.
		if (offset != 0) {
			long ld = parsedDate.getTime();
			ld += offset;
			parsedDate = new Date(ld);
		}
		return parsedDate;
	}
	
	protected long getOffset(Scope scope) {
		String offsetStr = getAttributeValue(ATTR_OFFSET, scope);
		// A blank offset gives 0 silently, while a non-numeric one logs a warning and also gives
		// 0.
		if (StringUtils.isBlank(offsetStr))
			return 0L;
		long offset = NativeTypeConversion.string2long(offsetStr, Long.MIN_VALUE);
		if (offset == Long.MIN_VALUE) {
			logWarning(scope, new IllegalArgumentException("offset value '"+offsetStr+"' does not appear to be a number"),
					"Invalid offset value; defaulting to 0");
			return 0L;
		}
		return offset;
	}
}
