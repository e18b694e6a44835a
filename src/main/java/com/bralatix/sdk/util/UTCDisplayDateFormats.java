/*
 * Formats a UTCDisplayDate as display text using settings read through the Options interface.
 * GetPropertyOptions reads each setting from a GetProperty source and takes the view formats and
 * today's date from a Context. getFormattedDate applies the options' locale and time zone through
 * DateUtil, then delegates to getFormattedDateImpl. That method picks a date and time format from
 * the specs and the mode ("timetoday", "relative" or "ical"), formats the date, and then rewrites
 * "short" and "tiny" time text.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class UTCDisplayDateFormats
{
	private UTCDisplayDateFormats() {}

	public static final String PROP_NAME_SKIP_TIME_FORMAT_WITH_DATE_FORMAT_FOR_ALL_DAY_DATE = "skipTimeFormatWithDateFormatForAllDayDate",
		PROP_NAME_TIMEZONE = "timezone",  // adjust from UTC to this time zone
		PROP_NAME_LOCALE = "locale",
		PROP_NAME_DATE_FORMAT = "dateformat",
		PROP_NAME_TIME_FORMAT = "timeformat",
		PROP_NAME_DATEMODE = "datemode",
		PROP_NAME_USE_AUTO_UPDATE_HTML_FOR_RELATIVE_DATES = "useAutoUpdateHtmlForRelativeDates";

	public interface Options
	{
		public TractionLocale getLocale();

		public TimeZone getTimeZone();

		public String getDateFormatSpec();

		public String getTimeFormatSpec();

		public String getMode();

		public DateFormat getViewDateFormat();

		public DateFormat getViewTimeFormat();

		public Date getTodaysDate();

		public boolean skipTimeFormatWithDateFormatForAllDayDate();

		public boolean useAutoUpdateHtmlForRelativeDates();
	}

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
		public TractionLocale getLocale()
		{
			return SimpleProperties.loadLocale(props, PROP_NAME_LOCALE);
		}

		@Override
		public TimeZone getTimeZone()
		{
			// A missing or blank spec yields null, so getFormattedDateImpl leaves the chosen
			// format's time zone unset.
			final String timeZoneSpec =
				SimpleProperties.loadString(props, PROP_NAME_TIMEZONE);
			if (StringUtils.isBlank(timeZoneSpec))
				return null;
			return TimeZone.getTimeZone(timeZoneSpec);
		}

		@Override
		public String getDateFormatSpec()
		{
			return SimpleProperties.loadString(props, PROP_NAME_DATE_FORMAT,
				getDefaultDateFormatSpec());
		}

		@Override
		public String getTimeFormatSpec()
		{
			final String dateFormatSpec = getDateFormatSpec();
			// A date spec with the "time_" prefix also gives the time spec. For example,
			// "time_short" gives "short", and the timeformat property is then not read.
			if (Strings.CS.startsWith(dateFormatSpec, "time_"))
				return dateFormatSpec.substring(5);
			return SimpleProperties.loadString(props, PROP_NAME_TIME_FORMAT,
				getDefaultTimeFormatSpec());
		}

		@Override
		public String getMode()
		{
			return SimpleProperties.loadString(props, PROP_NAME_DATEMODE, "normal");
		}

		@Override
		public DateFormat getViewDateFormat()
		{
			return context.getViewGenUtil().getDateFormat();
		}

		@Override
		public DateFormat getViewTimeFormat()
		{
			return context.getViewGenUtil().getTimeFormat();
		}

		@Override
		public Date getTodaysDate()
		{
			return context.getTodaysDate();
		}

		@Override
		public boolean skipTimeFormatWithDateFormatForAllDayDate()
		{
			// When the property is absent this defaults to true, so all-day dates drop their time
			// part.
			return SimpleProperties.loadBoolean(props, "skipTimeFormatWithDateFormatForAllDayDate", true);
		}

		@Override
		public boolean useAutoUpdateHtmlForRelativeDates()
		{
			return SimpleProperties.loadBoolean(props, PROP_NAME_USE_AUTO_UPDATE_HTML_FOR_RELATIVE_DATES, false);
		}

		/**
		 * Subclasses can override these two hooks to give fallback specs; the base versions pass
		 * null as the default.
		 */
		protected String getDefaultDateFormatSpec()
		{
			return null;
		}

		protected String getDefaultTimeFormatSpec()
		{
			return null;
		}
	}

	// use options from GetPropertyOptions, or implement interface directly
	public final static String getFormattedDate(
		final UTCDisplayDate date,
		final Options options)
	{
		// The values returned by these calls are what the finally block writes back to
		// ThreadLocalData, and only when they are non-null.
		final TractionLocale restoreLocale =
			DateUtil.setLocale(options.getLocale());
		final TimeZone restoreZone =
			DateUtil.setTimeZone(options.getTimeZone());
		try
		{
			return getFormattedDateImpl(date, options);
		}
		finally
		{
			// set locale and time zone back to what they were before
			if (restoreLocale != null)
				ThreadLocalData.setLocale(restoreLocale);
			if (restoreZone != null)
				ThreadLocalData.setTimeZone(restoreZone);
		}
	}

	private static final String getFormattedDateImpl(
		final UTCDisplayDate displayDate,
		final Options options)
	{
		TimeZone tz =
			options.getTimeZone();
		if (tz == null)
			ThreadLocalData.getTimeZone();
		Date date = displayDate.getAdjustedDate();

		String datefmtspec = options.getDateFormatSpec();
		String timefmtspec = options.getTimeFormatSpec();

		boolean tinytime = "tiny".equals(timefmtspec);
		boolean shorttime = "short".equals(timefmtspec);

		// A style of -1 means the spec is not a named style; when both are -1 the spec is used as
		// a pattern further down.
		int datefmt = DateFormats.getDateFormatStyle(datefmtspec,
			-1);
		int timefmt = DateFormats.getTimeFormatStyle(timefmtspec,
			-1);
		String datemode = options.getMode();
		// "timetoday" compares against new Date() rather than options.getTodaysDate(). A date on
		// the same calendar day keeps only its time part; any other date keeps only its date part.
		if ("timetoday".equals(datemode))
		{
			Calendar today = DateFormats.getGregorianCalendar();
			today.setTime(new Date());
			Calendar gdate = DateFormats.getGregorianCalendar();
			gdate.setTime(date);
			if (today.get(Calendar.DAY_OF_YEAR) == gdate.get(Calendar.DAY_OF_YEAR) &&
				today.get(Calendar.YEAR) == gdate.get(Calendar.YEAR))
			{
				datefmt = -1;
				datefmtspec = null;
			}
			else
			{
				timefmt = -1;
				timefmtspec = null;
				tinytime = shorttime = false;
			}
		}
		else if ("relative".equals(datemode))
		{
			// When getRelativeDate returns null, control falls through to normal formatting. With
			// auto-update enabled, the text is wrapped in a span carrying the epoch milliseconds,
			// for example data-relative-date="1700000000000".
			boolean tinydate = "tiny".equals(datefmtspec);
			String relativeDate =
				DateFormats.getRelativeDate(date,
					options.getTodaysDate(),
					0,
					tinytime || tinydate);
			if (relativeDate != null)
			{
				if (options.useAutoUpdateHtmlForRelativeDates())
				{
					return ("<span data-relative-date=\"" + date.getTime() + "\">" + relativeDate + "</span>");
				}
				else
				{
					return relativeDate;
				}
			}
		}
		else if ("ical".equals(datemode))
		{
			// These patterns are used only on the pattern branch below, which needs both styles to
			// be -1.
			if (displayDate.isAllDay())
				datefmtspec = "yyyyMMdd";
			else
				datefmtspec = "yyyyMMdd'T'HHmmss'Z'";
		}

		// style for raw milliseconds since the epoch
		if (datefmt == -1000)
		{
			return (String.valueOf(date.getTime()));
		}

		// An all-day date that has any date format loses its time part and the short and tiny
		// rewrites, so no midnight time is shown.
		if (displayDate.isAllDay() &&
		    (datefmt != -1 || datefmtspec != null) &&
		    options.skipTimeFormatWithDateFormatForAllDayDate())
		{
			timefmt = -1;
			tinytime = shorttime = false;
		}

		DateFormat format;
		// With no named style, "time" and "date" select the view formats, any other spec is a
		// pattern, and a missing spec falls back to the view date format.
		if (datefmt == -1 && timefmt == -1)
		{
			if (datefmtspec == null)
				datefmtspec = timefmtspec;
			if (datefmtspec != null)
			{
				// predefined view formats:
				if ("time".equals(datefmtspec))
				{
					format = options.getViewTimeFormat();
				}
				else if ("date".equals(datefmtspec))
				{
					format = options.getViewDateFormat();
				}
				else
				{
					format = DateFormats.getDateFormat(datefmtspec);
				}
			}
			else
			{
				format = options.getViewDateFormat();
			}
		}
		else
		{
			format = DateFormats.getDateFormat(datefmt, timefmt);
		}
		if (tz != null)
			format.setTimeZone(tz);
		String ret = format.format(date);
		if (shorttime)
		{
			// change "8:00 AM" to "8:00 am":
			ret = ret.replace(" AM", " am")
				.replace(" PM", " pm");
		}
		else if (tinytime)
		{
			// change "8:00 AM" to "8a" and "8:30 PM" to "8:30p":
			String tiny =
				ret.replace(" AM", "a")
					.replace(" PM", "p");
			// ":00" is stripped only when an AM or PM marker was replaced, so "12:00 PM" becomes
			// "12p" while "20:00" stays unchanged.
			if (!ret.equals(tiny))
			{
				tiny = tiny.replace(":00", "");
				ret = tiny;
			}
		}
		return ret;
	}
}
