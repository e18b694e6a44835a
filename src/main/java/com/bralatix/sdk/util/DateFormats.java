package com.bralatix.sdk.util;

import com.bralatix.sdk.i18n;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class only lists regularly used date formats and does not strive for completeness.
 * <p>
 */

public class DateFormats {
	/**
	 * A generator for SimpleDateFormat that sets the locale and the time zone.
	 */
	public static final SimpleDateFormat getDateFormat( String pattern ) {
		// A new instance is created on every call because SimpleDateFormat is not thread-safe and
		// must not be shared across threads.
		SimpleDateFormat ret = new SimpleDateFormat( pattern, i18n.getLocale().getLocale() );
		ret.setTimeZone(ThreadLocalData.getTimeZone());
		return ret;
	}

	/**
	 * A generator for SimpleDateFormat that sets the default locale and the default time
	 * zone.
	 */
	public static final SimpleDateFormat getDefaultDateFormat( String pattern ) {
		// Uses the default locale and time zone from i18n, not the current ones.
		SimpleDateFormat ret = new SimpleDateFormat( pattern, i18n.getDefaultLocale().getLocale() );
		ret.setTimeZone(TimeZone.getDefault());
		return ret;
	}

	/**
	 * A generator for date formats that sets the locale and the time
	 * zone.
	 * <p>
	 * @see DateFormat#getDateInstance(int)
	 */
	public static final DateFormat getDateInstance( int style ) {
		DateFormat ret = DateFormat.getDateInstance( style, i18n.getLocale().getLocale() );
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}
	
	/**
	 * A generator for time formats that sets the locale and the time zone.
	 * <p>
	 * @see DateFormat#getTimeInstance(int)
	 */
	public static final DateFormat getTimeInstance( int style ) {
		DateFormat ret = DateFormat.getTimeInstance( style, i18n.getLocale().getLocale() );
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}


	/**
	 * A format for the java.text.DateFormat styles of date and time in the current locale and time zone; a negative
	 * style leaves that part out (both negative: the default date and time styles).
	 */
	public static final DateFormat getDateFormat( int dateStyle, int timeStyle ) {
		final Locale locale = i18n.getLocale().getLocale();
		final DateFormat ret;
		if (dateStyle >= 0 && timeStyle >= 0) ret = DateFormat.getDateTimeInstance( dateStyle, timeStyle, locale );
		else if (dateStyle >= 0) ret = DateFormat.getDateInstance( dateStyle, locale );
		else if (timeStyle >= 0) ret = DateFormat.getTimeInstance( timeStyle, locale );
		else ret = DateFormat.getDateTimeInstance( DateFormat.DEFAULT, DateFormat.DEFAULT, locale );
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}

	/**
	 * A generator for date time formats that sets the locale and the time zone.
	 * <p>
	 * @see DateFormat#getDateTimeInstance(int, int)
	 */
	public static final DateFormat getDateTimeInstance( int dateStyle, int timeStyle ) {
		DateFormat ret = DateFormat.getDateTimeInstance( dateStyle, timeStyle, i18n.getLocale().getLocale() );
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}
	
	/**
	 * M/d/y in the current locale and time zone, for comments.
	 */
	public static final DateFormat getCommentDateFormat() {
		DateFormat ret = new SimpleDateFormat("M/d/y", i18n.getLocale().getLocale());
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}
	
	/**
	 * M/d/y, Locale.US, in the current time zone, for the calendar dialog.
	 */
	public static final DateFormat getCalendarDialogFormat() {
		// Locale.US keeps the output identical whatever the current locale is.
		DateFormat ret = new SimpleDateFormat("M/d/y", Locale.US);
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}

	/** yyyyMMdd, Locale.US */
	public static final SimpleDateFormat getUrlDateFormat() {
		return getUrlDateFormat(ThreadLocalData.getTimeZone());
	}
	
	/** yyyyMMdd, Locale.US, tz */
	public static final SimpleDateFormat getUrlDateFormat(TimeZone timezone) {
		SimpleDateFormat ret = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// A null timezone leaves the JVM default zone that SimpleDateFormat starts with.
		if(timezone!=null) {
			ret.setTimeZone( timezone );
		}
		return ret;
	}

	
	/** yyyyMMddHHmmssZ, Locale.US */
	public static final SimpleDateFormat getUrlDateTimeFormat() {
		// Z writes a numeric offset such as -0500, so the text maps back to one exact instant.
		SimpleDateFormat ret = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}
	
	
	/** yyyy/MM/dd, Locale.US.  This must be the same in all locales. */
	public static final SimpleDateFormat getRsDisplayFormat() {
		SimpleDateFormat ret = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}
	
	
	/** dMMMyyyy, Locale.US */
	public static final SimpleDateFormat getRsDateFormat() {
		SimpleDateFormat ret = new SimpleDateFormat("dMMMyyyy", Locale.US);
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}
	
	
	/** Used for the headers.  E, dd MMM yyyy HH:mm:ss z */
	public static final SimpleDateFormat getHttpDateFormat(TimeZone timezone) {
		// Locale.US keeps the day and month names in English whatever the current locale is.
		SimpleDateFormat ret = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		if(timezone!=null) {
			ret.setTimeZone( timezone );
		}
		return ret;
	}
	
	
	/** Used for the headers.  E, dd MMM yyyy HH:mm:ss z in GMT */
	public static final SimpleDateFormat getHttpDateFormat() {
		return getHttpDateFormat( TimeZone.getTimeZone( "GMT" ) );
	}

	/** Used for cookie expiry dates. */
	public static final SimpleDateFormat getCookieDateFormat(TimeZone timezone) {
		SimpleDateFormat ret = new SimpleDateFormat("EEEEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
		if(timezone!=null) {
			ret.setTimeZone( timezone );
		}
		return ret;
	}

	/** yyyy-MM-dd, Locale.US, in GMT. */
	public static final SimpleDateFormat getExlfDateFormat() {
		SimpleDateFormat ret = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		ret.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		return ret;
	}

	/**
	 * yyyy-MM-dd HH:mm:ss, Locale.US, in the current time zone.
	 */
	public static final SimpleDateFormat getTimeStampFormat() {
		SimpleDateFormat ret = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}

	/** yyyy-MM-dd HH:mm:ss z, Locale.US, in the current time zone (the zone is shown). */
	public static final SimpleDateFormat getTimeStampFormatWithTimeZone() {
		SimpleDateFormat ret = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
		ret.setTimeZone( ThreadLocalData.getTimeZone() );
		return ret;
	}

	/** The java.text.DateFormat style named by the spec ("short", "medium", "long" or "full"), or defaultValue. */
	public static final int getDateFormatStyle(String spec, int defaultValue) {
		if (spec == null) return defaultValue;
		switch (spec.trim().toLowerCase(Locale.ROOT)) {
			case "short": return DateFormat.SHORT;
			case "medium": return DateFormat.MEDIUM;
			case "long": return DateFormat.LONG;
			case "full": return DateFormat.FULL;
			default: return defaultValue;
		}
	}

	/**
	 * The java.text.DateFormat style for times named by the spec (as for dates; "tiny" is SHORT, which
	 * UTCDisplayDateFormats shortens further), or defaultValue.
	 */
	public static final int getTimeFormatStyle(String spec, int defaultValue) {
		if (spec != null && "tiny".equals(spec.trim().toLowerCase(Locale.ROOT))) return DateFormat.SHORT;
		return getDateFormatStyle(spec, defaultValue);
	}

	/** HH:mm:ss, Locale.US, in GMT. */
	public static final SimpleDateFormat getExlfTimeFormat() {
		SimpleDateFormat ret = new SimpleDateFormat("HH:mm:ss", Locale.US);
		ret.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		return ret;
	}

	/**
	 * Used to append the date stamp in the default time zone to archived log files.
	 */
	public static final SimpleDateFormat getDefaultArchiveLogFileNameDateStampFormat() {
		return getDefaultDateFormat( "yyyyMMdd" );
	}

	/**
	 * Format using the JVM default TimeZone.
	 */
	public static final SimpleDateFormat getServerTimeZoneFormat()
	{
		// No setTimeZone call, so this uses the JVM default zone, unlike getUrlDateTimeFormat.
		return new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
	}

	/**
	 * Get date format used for log file creation and deletion.
	 */
	public static final DateFormat getLogFileDateFormat()
	{
		// Uses the JVM default locale and time zone.
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss.SSS zzz yyyy");
	}
	
	/**
	 * Return Gregorian cal in the timezone supplied, or if none supplied use default tz.
	 */
	public static final GregorianCalendar getGregorianCalendar( TimeZone tz ){
		// A null tz falls back to the JVM default zone.
		return null == tz ? new GregorianCalendar() : new GregorianCalendar( tz );
	}
	

	/**
	 * Return Gregorian cal in the current time zone and now.
	 * Utility for the most common thing to do with Gregorian calendar.<br>
	 * Don't forget to call clear() on the returned calendar.
	 * 
	 * @see java.util.Calendar#clear()
	 */
	public static final GregorianCalendar getGregorianCalendar() {
		return getGregorianCalendar( ThreadLocalData.getTimeZone() );
	}
	
	
	/**
	 * Utility for the most common thing to do with Gregorian calendar.<br>
	 * Don't forget to call clear() on the returned calendar.  Return initialized cal using tz.
	 */
	public static final GregorianCalendar getGregorianCalendar( TimeZone tz, Date date ) {
		GregorianCalendar ret = getGregorianCalendar( tz );
		ret.setTime( date );		
		return ret;
	}

	/**
	 * Utility for the most common thing to do with Gregorian calendar.<br>
	 * Don't forget to call clear() on the returned calendar.  Return initialized cal using the current tz.
	 * Not null.
	 */
	public static final GregorianCalendar getGregorianCalendar( Date date ) {
		return getGregorianCalendar( ThreadLocalData.getTimeZone(), date );
	}

	
	/**
	 * Utility for the most common thing to do with Gregorian calendar.<br>
	 * Gregorian cal that has the year, month, and day of date in the supplied tz,
	 * with the time set to 00:00:00.0 in that tz.
	 */
	public static final GregorianCalendar getGregorianCalendarForDay( TimeZone tz, Date date ){
		GregorianCalendar ret = getGregorianCalendar( tz );
		ret.setTime( date );
		setToMidnight( ret );
		
		return ret;
	}

	/**
	 * Gregorian cal that has the year, month, and day of date in the current tz,
	 * with the time set to 00:00:00.0 in that tz.
	 */
	public static final GregorianCalendar getGregorianCalendarForDay( Date date ){
		return getGregorianCalendarForDay( ThreadLocalData.getTimeZone(), date );
	}

	/**
	 * Returns Gregorian calendar that has the same year, month, and day
	 * as date for the current time zone, but with the time set
	 * to 00:00:00.0.
	 * @param dateAtMidnightGMT Must be at 00:00:00.0 GMT.  If not, undefined
	 *        results will occur.
	 */
	public static final GregorianCalendar getGregorianCalendarForDayInGMT(
		Date dateAtMidnightGMT )
	{
		return getGregorianCalendarForDayInGMT( ThreadLocalData.getTimeZone(), dateAtMidnightGMT);
	}
	
	/**
	 * Returns Gregorian calendar that has the same year, month, and day
	 * as date for the supplied time zone and default locale, but with the time set to 00:00:00.0.
	 * 
	 * @param dateAtMidnightGMT Must be at 00:00:00.0 GMT.  If not, undefined results will occur.
	 */
	public static final GregorianCalendar getGregorianCalendarForDayInGMT(
		TimeZone tz,
		Date dateAtMidnightGMT )
	{
		// The day fields are read in GMT so the day does not shift. GMT midnight is the previous
		// evening in a zone five hours behind, and reading it there would give the prior day.
		final TimeZone gmt = TimeZone.getTimeZone( "GMT" );
		final GregorianCalendar gmtCal = getGregorianCalendar( gmt );
		gmtCal.setTime( dateAtMidnightGMT );
		setToMidnight( gmtCal );

		final GregorianCalendar ret = getGregorianCalendar( tz );
		copyDayFields( gmtCal, ret );

		return ret;
	}

	private static final void copyDayFields( Calendar fromCal, Calendar toCal ){
		// Starts from the epoch so that any field not set below comes from a fixed base, not from
		// the time at which the calendar was created.
		toCal.setTime( new Date(0) );
		toCal.set( Calendar.YEAR, fromCal.get( Calendar.YEAR ) );
		toCal.set( Calendar.MONTH, fromCal.get( Calendar.MONTH ) );
		toCal.set( Calendar.DATE, fromCal.get( Calendar.DATE ) );
		setToMidnight( toCal );		
	}

	/**
	 * Sets the Calendar as close to midnight as possible.
	 */
	public static final void setToMidnight(Calendar cal) {
		// HOUR_OF_DAY, HOUR and AM_PM are all zeroed, so whichever fields Calendar uses to resolve
		// the time of day, the result is midnight.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, 0);
	}

	/////////////////////////////////////////////////////////////////////
	// Format durations and relative dates
	/////////////////////////////////////////////////////////////////////
	
	// These values are in ms.  They must be in ascending order.
	private final static long [] DURATION_MS ={
			1, 1000, 60000, 3600000, 86400000, 604800000, 31536000000L
			};
	/**
	 * Must match DURATION_MS by index. Each name is also the suffix of the
	 * "short_duration_format_" resource key. wk is 7 days and yr is 365 days: 7 × 86400000 =
	 * 604800000 and 365 × 86400000 = 31536000000.
	 */
	private final static String [] DURATION_UNITS = {
			"ms", "s", "min", "hr", "d", "wk", "yr"
			};
	
	/**
	 * 60, 3600 and 86400 seconds.
	 */
	protected final static long SECS_IN_ONE_MINUTE = 60;
	protected final static long SECS_IN_ONE_HOUR = SECS_IN_ONE_MINUTE * 60;
	protected final static long SECS_IN_ONE_DAY = SECS_IN_ONE_HOUR * 24;
	
	/**
	 * Return a localized, short format string for the given amounts per unit
	 * (times[i] counts units of DURATION_MS[i]).  The total is split into the
	 * largest units that fit, e.g. 61000ms yields 1min 1s.<br>
	 * Use ms, s, min, hr, d, wk, yr.
	 */
	public static final String getFormattedDuration(double[] times) {
		// times must not be longer than the durations array, because each element is multiplied by
		// the duration at the same index.
		return getFormattedDuration(times, times.length - 1);
	}
	
	/**
	 * Return a localized, short format string for the given amounts per unit,
	 * using units no larger than the one at index max.<br>
	 * Use ms, s, min, hr, d, wk, yr.
	 */
	public static final String getFormattedDuration(double[] times, int max) {
		return getFormattedDuration(times, max, DURATION_MS);
	}
	
	/**
	 * Return a localized, short format string for the given amounts per unit,
	 * where durations holds the length of each unit in ms.<br>
	 * Use ms, s, min, hr, d, wk, yr.
	 */
	public static final String getFormattedDuration(double[] times, int max, long[] durations) {
		return getFormattedDuration(times, max, durations, DURATION_UNITS);
	}
	
	/**
	 * Return a localized, short format string for the given amounts per unit,
	 * where durations holds the length of each unit in ms and units their names.
	 */
	public static final String getFormattedDuration(double[] times, int max, long[] durations, String[] units) {
		long totalDuration = 0;
		// The compound assignment truncates the running total to long at each step. With times
		// {1.5, 1} the total is 1 + 1000 = 1001 ms.
		for (int i = 0; i < times.length; i++)
			totalDuration += times[i] * durations[i];
		
		return getFormattedDuration(totalDuration, max, durations, units);
	}
	
	/**
	 * Return a localized, short format string for the given amounts per unit,
	 * rounded to the unit at index minRoundedFactor.  A zero result is shown
	 * in that unit.
	 */
	public static final String getFormattedDuration(double[] times, int max, long[] durations, String[] units, int minRoundedFactor) {

		return getFormattedDuration(times, max, durations, units, minRoundedFactor, true);
	}
	
	/**
	 * Return a localized, short format string for the given amounts per unit,
	 * rounded to the unit at index minRoundedFactor.<br>
	 * Use ms, s, min, hr, d, wk, yr.
	 */
	public static final String getFormattedDuration(double[] times, int minRoundedFactor, boolean force) {
		return getFormattedDuration(times, times.length - 1, DURATION_MS, DURATION_UNITS, minRoundedFactor, force);
	}

	/**
	 * Return a localized, short format string for the given amounts per unit.
	 * @param minRoundedFactor index of the smallest unit shown; the total is rounded to it.
	 *  A value of 0 or less disables rounding.
	 * @param force if the rounded result is empty, return zero in the smallest unit instead of "".
	 */
	public static final String getFormattedDuration(double[] times, int max, long[] durations, String[] units, int minRoundedFactor, boolean force) {

		// A value of 0 or less means no rounding, which is the same as the overload without
		// minRoundedFactor.
		if (minRoundedFactor <= 0)
		  return getFormattedDuration(times, max, durations, units);
		
		// Compute total according to durations...
		long totalDuration = 0;
		for (int i = 0; i < times.length; i++)
			totalDuration += times[i] * durations[i];
			
		// Round the lowest resolution
		long valueToDisplay = totalDuration;
		long leftover = totalDuration;
		// Strips whole units from the largest down to minRoundedFactor, leaving only the part
		// below that unit. With 90500 ms and minRoundedFactor 1 (s), the leftover is 500. That is
		// half of 1000, so the value rounds up to 91000, shown as "1min 31s".
		for (int i = times.length-1; i >= minRoundedFactor; i--)
		  leftover %= durations[i];
		valueToDisplay -= leftover;
		if (leftover >= durations[minRoundedFactor]/2)
		  valueToDisplay += durations[minRoundedFactor];
		
		// Format the rounded value
		String result = getFormattedDuration(valueToDisplay, max, durations, units);
		if (result.isEmpty())
		{
		  // With force, the result is 0 in the rounding unit, e.g. "0s". Without force, an empty
		  // string is returned.
		  if (force)
		    result = String.valueOf(0) + i18n.core("short_duration_format_" + units[minRoundedFactor], units[minRoundedFactor]);
		  else
		    return "";
		}
		
		return result;
	}

	/**
	 * Return a localized, short format string for the given time in ms.  The
	 * time is split into the largest units that fit, e.g. 500 yields 500ms
	 * and 61000 yields 1min 1s.  0 yields "".<br>
	 * Use ms, s, min, hr, d, wk, yr.
	 */
	public static final String getFormattedDuration( long milliseconds ) {
		return getFormattedDuration(milliseconds, DURATION_MS.length - 1);
	}
	
	/**
	 * Return a localized, short format string for the given time in ms, using
	 * units no larger than the one at index max.<br>
	 * Use ms, s, min, hr, d, wk, yr.
	 */
	public static final String getFormattedDuration( long milliseconds, int max) {
	  return getFormattedDuration(milliseconds, max, DURATION_MS);
	}
	
	/**
	 * Return a localized, short format string for the given time in ms, where
	 * durations holds the length of each unit in ms.
	 */
	public static final String getFormattedDuration( long milliseconds, int max, long[] durations) {
          return getFormattedDuration(milliseconds, max, durations, DURATION_UNITS);
	}
	
	
	/**
	 * Return a localized, short format string for the given time in ms, where
	 * durations holds the length of each unit in ms and units their names.
	 */
	public static final String getFormattedDuration( long milliseconds, int max, long[] durations, String[] units) {
		long num = 0;
		long leftOver = 0;
		int i;
		// Searches from max downward for the largest unit that gives a nonzero count.
		for (i=max; i>=0; i--)
		{
			num = milliseconds / durations[i];
			if (num > 0)
			{
				leftOver = milliseconds % durations[i];
				break;
			}
		}
		if (num > 0)
		{
			// The remainder is formatted with strictly smaller units only, so each unit appears at
			// most once: 3723000 gives "1hr 2min 3s".
			String recurse;
			if (i >= 0)
				recurse = getFormattedDuration(leftOver, i-1, durations, units);
			else
				recurse = "";
			
			if (!"".equals(recurse))
			{
                return String.valueOf(num) + i18n.core("short_duration_format_" + units[i], units[i]) + " " + recurse;
			}
			else
			{
                return String.valueOf(num) + i18n.core("short_duration_format_" + units[i], units[i]);
			}		
		}
		// Zero, negative values and amounts smaller than durations[0] all give "".
		return "";
	}

	/**
	 * Nanos expressed in any units that make sense, e.g. ms, s, hours, etc.<br>
	 * Expected nanos >= 0.<br>
	 */
	public static final String getFormattedNanos( long nanos ){
		// Below 1000 ns the value is shown as whole ns. Below one second it is shown in ms with
		// three decimals, e.g. 1500000 gives "1.500ms". String.format uses the default locale's
		// decimal separator.
		if( nanos < 1000L )
			return nanos + "ns";
		else if( nanos < 1000000000L )
			return fmt( nanos/(1000.0*1000.0), "ms" );
		else{
			// From one second up, the value starts in ms and is divided by 1000, 60, 60 and 24
			// while the next unit is at least 1. 90000 ms gives 90 s, then 1.5 min, shown as
			// "1.500min". days is the largest unit.
			double time = nanos / (1000L*1000L);
			final String [] UNITS = {"ms", "s", "min", "hr", "days"};
			final long [] MULTIPLE = {1000L, 60L, 60L, 24};
			int I;
			for( I = 0; I < UNITS.length - 1; ++I ){
				if( time/MULTIPLE[I] < 1 )
					break;
				time /= MULTIPLE[I];
			}
			return fmt( time, UNITS[I] );
		}	
	}
	
	private static String fmt( double time, String units ){
		return String.format( "%.3f%s", time, units );
	}

	/**
	 * Return throughput expressed in any units that make sense, e.g. per
	 * millisecond, per second, etc., given nanos which is how long an event
	 * took.<br>
	 * Expected nanos >= 1000.<br>
	 * Use /ms, /s, /min, /hr.<br>
	 */
	public static final String getFormattedThroughput( long nanos ){
		// With nanos of 0, time is 0 and the division below yields Infinity.
		double time = nanos/1000.0;
		final String [] UNITS = {"/ms", "/s", "/min", "/hr"};
		final long [] MULTIPLE = {1000L, 1000L, 60L, 60L, 24};
		int I;
		for( I = 0; I < UNITS.length - 1; ++I ){
			double NperTime = MULTIPLE[I]/time;
			if( NperTime >= 1. )
				break;
			time /= MULTIPLE[I];
		}
		return String.format( "%.3f%s", MULTIPLE[I]/time, UNITS[I] );
	}
	
	/**
	 * @return Relative date stamp such as "5 days ago" in
	 *         the system locale based upon today + maxDays.  Null if the date is
	 *         maxDays days or more old.
	 * @see getRelativeDate( Date date, Date today, int maxDays, boolean isTinyTime, int tooOldDateFormatIfNotRelative )
	 */
	public static final String getRelativeDate( Date date, Date today,
			int maxDays, boolean isTinyTime )
	{
		return getRelativeDate( date, today, maxDays,
				isTinyTime ? "dateformat_datemode_relative_tiny": "dateformat_datemode_relative" );
	}

	/**
	 * @return Relative date stamp such as "5 days ago" in
	 *         the system locale based upon today + maxDays.  Null if the date is
	 *         maxDays days or more old.
	 * @see getRelativeDate( Date date, Date today, int maxDays, boolean isTinyTime )
	 */
	public static final String getRelativeDate( Date date, Date today,
			int maxDays, String dateformatResourcePrefix )
	{
		String ret = null;

		long now = today.getTime();
		long d = date.getTime();
		// Whole seconds, truncated. A date after today gives a negative delta, which is below 60
		// and so takes the "_seconds" branch.
		long delta = (now-d)/1000;

		if( delta == 0 ){
            ret = i18n.core(dateformatResourcePrefix + "_just_now");
		} else if( delta == 1 ){
            ret = i18n.core(dateformatResourcePrefix + "_second");
		} else if( delta < SECS_IN_ONE_MINUTE ){
            ret = i18n.core(dateformatResourcePrefix + "_seconds",
                new String[]{String.valueOf(delta)});
		} else if( delta < SECS_IN_ONE_HOUR ){
			delta /= SECS_IN_ONE_MINUTE;
		
			// The singular key is used only for exactly 1. For example, 150 s becomes 2 and uses
			// "_minutes".
			String formatter = (delta == 1)
							   ? dateformatResourcePrefix + "_minute"
							   : dateformatResourcePrefix + "_minutes";
			ret =  i18n.core(formatter,	new String[]{String.valueOf(delta)});
		} else if( delta < SECS_IN_ONE_DAY ){
			delta /= SECS_IN_ONE_HOUR;
		
			String formatter = (delta == 1)
					 		   ? dateformatResourcePrefix + "_hour"
					 		   : dateformatResourcePrefix + "_hours";
			ret = i18n.core(formatter, new String[]{String.valueOf(delta)});
		} else if( delta < maxDays*SECS_IN_ONE_DAY ){
			delta /= SECS_IN_ONE_DAY;
		
			String formatter = (delta == 1)
					 		   ? dateformatResourcePrefix + "_day"
							   : dateformatResourcePrefix + "_days";
			ret = i18n.core(formatter, new String[]{String.valueOf(delta)});
		}

		return ret;
	}

	/**
	 * @return Relative date stamp such as "5 days ago" in
	 *         the system locale based upon today + maxDays.  If the date is
	 *         too old for that, it is formatted with the given date style instead.
	 * @see getRelativeDate( Date date, Date today, int maxDays, boolean isTinyTime )
	 */
	public static final String getRelativeDate( Date date, Date today,
			int maxDays, boolean isTinyTime, int tooOldDateFormatIfNotRelative )
	{
		String ret =
			getRelativeDate( date, today, maxDays, isTinyTime );

		// Null comes only from the too-old case, which falls back to an absolute date in the given
		// style.
		if( null == ret )
		{
			ret = getDateInstance( tooOldDateFormatIfNotRelative ).format( date );
		}

		return ret;
	}

	/**
	 * Return how to display the date relative to today: only the time if it is
	 * the same day, otherwise only the date.
	 */
		public static final String getTimeToday( Date date, Date today, int shortTimeDateStyle, int mediumTimeDateStyle )
		{
			// Both calendars use the current time zone, so "same day" is judged in that zone. The
			// year is compared as well because DAY_OF_YEAR repeats every year.
			Calendar c1 = getGregorianCalendar( today );
			Calendar c2 = getGregorianCalendar( date );
		
			if( c1.get( Calendar.DAY_OF_YEAR ) == c2.get( Calendar.DAY_OF_YEAR )
				&&
				c1.get( Calendar.YEAR ) == c2.get( Calendar.YEAR ) )
			{
				return DateFormats.getTimeInstance( mediumTimeDateStyle ).format( date );
			}
			else
			{
				return DateFormats.getDateInstance( shortTimeDateStyle ).format( date );
			}
		}
}
