/*
 * Turns a UTCDisplayDate into display text from an Options source of locale, time zone, date and
 * time specs and a mode. getFormattedDate installs the options' locale and zone through DateUtil
 * and calls getFormattedDateImpl. In a finally block it restores, through ThreadLocalData,
 * whichever of the values returned by the setters are non-null. The implementation resolves specs
 * to DateFormat styles and lets the mode (timetoday, relative, ical) adjust them or return early.
 * It then picks a style-based, pattern-based or view-supplied DateFormat and rewrites tiny and
 * short times. GetPropertyOptions reads these options from properties keyed by the PROP_NAME
 * constants.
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

public final class UTCDisplayDateFormats
{
	private UTCDisplayDateFormats()
	{
	}

	/**
	 * Options backed by a GetProperty; every getter reads its property on each call, and the view
	 * formats and today's date come from the Context.
	 */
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
		    return SimpleProperties.loadLocale(props, UTCDisplayDateFormats.PROP_NAME_LOCALE);
		}

		@Override
		public TimeZone getTimeZone()
		{
			final String timeZoneSpec = SimpleProperties.loadString(props, UTCDisplayDateFormats.PROP_NAME_TIMEZONE);

			// A blank or missing property gives null, which makes getFormattedDateImpl leave the
			// DateFormat's zone untouched.
			return StringUtils.isBlank(timeZoneSpec) ? null : TimeZone.getTimeZone(timeZoneSpec);
		}
		
        @Override
        public String getDateFormatSpec()
        {
            return SimpleProperties.loadString(props, UTCDisplayDateFormats.PROP_NAME_DATE_FORMAT, getDefaultDateFormatSpec());
        }
        
        @Override
        public String getTimeFormatSpec()
        {
            final String dateFormatSpec = getDateFormatSpec();
            
            //  a date format of "time_<spec>" carries the time format spec
            if (StringUtils.startsWith(dateFormatSpec, "time_"))
            {
                // A date spec of time_HH:mm yields the time spec HH:mm, and the timeformat
                // property is then not read.
                return dateFormatSpec.substring(5);
            }
            else
            {
                return SimpleProperties.loadString(props, UTCDisplayDateFormats.PROP_NAME_TIME_FORMAT, getDefaultTimeFormatSpec());
            }
        }

		@Override
		public String getMode()
		{
			// The default normal matches none of the special modes handled in
			// getFormattedDateImpl.
			return SimpleProperties.loadString(props, UTCDisplayDateFormats.PROP_NAME_DATEMODE, "normal");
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
            return SimpleProperties.loadBoolean(
                props, UTCDisplayDateFormats.PROP_NAME_SKIP_TIME_FORMAT_WITH_DATE_FORMAT_FOR_ALL_DAY_DATE, true);
        }

        @Override
        public boolean useAutoUpdateHtmlForRelativeDates()
        {
            return SimpleProperties.loadBoolean(
                props, UTCDisplayDateFormats.PROP_NAME_USE_AUTO_UPDATE_HTML_FOR_RELATIVE_DATES, false);
        }

		/**
		 * Subclasses can override these to supply the spec used when the dateformat or timeformat
		 * property is missing; null means no spec.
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

	public static final String PROP_NAME_SKIP_TIME_FORMAT_WITH_DATE_FORMAT_FOR_ALL_DAY_DATE = "skipTimeFormatWithDateFormatForAllDayDate";
    public static final String PROP_NAME_TIMEZONE = "timezone";
    public static final String PROP_NAME_LOCALE = "locale";
    public static final String PROP_NAME_DATE_FORMAT = "dateformat";
	public static final String PROP_NAME_TIME_FORMAT = "timeformat";
	/**
	 * Property holding the date mode (e.g. normal, timetoday, relative, ical).
	 */
	public static final String PROP_NAME_DATEMODE = "datemode";
	/**
	 * Whether relative dates are wrapped in a span whose data-relative-date attribute holds the epoch time.
	 */
	public static final String PROP_NAME_USE_AUTO_UPDATE_HTML_FOR_RELATIVE_DATES = "useAutoUpdateHtmlForRelativeDates";

	public interface Options
	{
	    public abstract TractionLocale getLocale();
	    
		public abstract TimeZone getTimeZone();
		
        public abstract String getDateFormatSpec();

        public abstract String getTimeFormatSpec();
		
		public abstract String getMode();
		
		public abstract DateFormat getViewDateFormat();
		
		public abstract DateFormat getViewTimeFormat();
		
		public abstract Date getTodaysDate();
		
		public abstract boolean skipTimeFormatWithDateFormatForAllDayDate();
		
		public abstract boolean useAutoUpdateHtmlForRelativeDates();
	}

    /**
     * Formats the date with the options' locale and time zone applied for the duration of the call.
     */
    public static final String getFormattedDate(UTCDisplayDate date, Options options)
    {
        final TractionLocale restoreLocale = DateUtil.setLocale(options.getLocale());
        final TimeZone restoreZone = DateUtil.setTimeZone(options.getTimeZone());
        
        try
        {
            return getFormattedDateImpl(date, options);
        }
        finally
        {
            //  restore anything
            if (restoreLocale != null)
            {
                // Only values actually returned by the setters are put back, so a null return
                // leaves the thread's current value as it is.
                ThreadLocalData.setLocale(restoreLocale);
            }
            
            if (restoreZone != null)
            {
                ThreadLocalData.setTimeZone(restoreZone);
            }
        }
    }
    
    /**
     * Works in order: mode adjustments or early returns, the epoch-millis case, the all-day rule,
     * the choice of DateFormat, then tiny or short post-processing.
     */
    private static final String getFormattedDateImpl(UTCDisplayDate displayDate, Options options)
    {
        final String ret;
        
        final TimeZone timeZone = options.getTimeZone();
        
        if (timeZone == null)
        {
            ThreadLocalData.getTimeZone();
        }

        final Date date = displayDate.getAdjustedDate();
        
        String dateFormatSpec = options.getDateFormatSpec();
        String timeFormatSpec = options.getTimeFormatSpec();
        
        // Flags for the AM/PM rewriting applied after formatting; timetoday and the all-day rule
        // can clear them.
        boolean tinyTime = "tiny".equals(timeFormatSpec);
        boolean shortTime = "short".equals(timeFormatSpec);
        
        // The second argument, -1, is the fallback when a spec names no style, and -1 later means
        // no style was found.
        int dateStyle = DateFormats.getDateFormatStyle(dateFormatSpec, -1);
        int timeStyle = DateFormats.getTimeFormatStyle(timeFormatSpec, -1);
        
        final String mode = options.getMode();
        
        //  if we're in timetoday mode, and the date is today, just use the time(style)
        if ("timetoday".equals(mode))
        {
            // Compares the current day with the date's day in the calendar DateFormats provides:
            // on the same day and year only the time is kept, so a date earlier today shows as its
            // time; any other day keeps only the date.
            final Calendar today = DateFormats.getGregorianCalendar();
            today.setTime(new Date());
            
            final Calendar other = DateFormats.getGregorianCalendar();
            other.setTime(date);
            
            if ((today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)) &&
                (today.get(Calendar.YEAR) == other.get(Calendar.YEAR)))
            {
                dateStyle = -1;
                dateFormatSpec = null;
            }
            else
            {
                //  not today, kill time
                timeStyle = -1;
                timeFormatSpec = null;
                shortTime = false; 
                tinyTime = false;
            }
        }
        else if ("relative".equals(mode))
        {
            //  check if this is a relative date
            final boolean needsTiny = tinyTime || ("tiny".equals(dateFormatSpec));
            // needsTiny asks for compact wording when either spec is tiny; a null result falls
            // through to normal formatting.
            final String relativeDate = DateFormats.getRelativeDate(date, options.getTodaysDate(), 0, needsTiny);
            if (relativeDate != null)
            {
                if (options.useAutoUpdateHtmlForRelativeDates())
                {
                    final StringBuilder html = new StringBuilder();
                    // The span carries the epoch milliseconds in data-relative-date, with the
                    // relative text computed now as its content.
                    html.append("<span data-relative-date=\"");
                    html.append(date.getTime());
                    html.append("\">");
                    html.append(relativeDate);
                    html.append("</span>");
                    return html.toString();
                }

                return relativeDate;
            }
        }
        else if ("ical".equals(mode))
        {
            // iCalendar form: all-day dates get a bare date pattern, others a date-time pattern
            // with a literal Z; the pattern is only used when neither a date nor a time style was
            // resolved.
            if (displayDate.isAllDay())
            {
                dateFormatSpec = "yyyyMMdd";
            }
            else
            {
                dateFormatSpec = "yyyyMMdd'T'HHmmss'Z'";
            }
        }
        
        //  give them back millis
        if (dateStyle == -1000)
        {
            // A date style of -1000 returns the raw epoch milliseconds and skips every later step.
            return String.valueOf(date.getTime());
        }
        
        //  this is the default - so turn it off
        if (displayDate.isAllDay() && (dateStyle != -1 || dateFormatSpec != null))
        {
            // For an all-day date with a date style or pattern, the time part is dropped unless
            // this option is false; GetPropertyOptions defaults it to true.
            if (options.skipTimeFormatWithDateFormatForAllDayDate())
            {
                timeStyle = -1;
                shortTime = false; 
                tinyTime = false;
            }
        }

        final DateFormat df;
        // Patterns and keywords are used only when no style was resolved; otherwise DateFormats
        // builds the format from both styles.
        if (dateStyle == -1 && timeStyle == -1)
        {
            //  long story short, if you use a style then you can't use a simple pattern 
            if (dateFormatSpec == null)
            {
                // With only a time spec, that spec becomes the pattern; with neither spec, the
                // view's date format is used.
                dateFormatSpec = timeFormatSpec;
            }

            if (dateFormatSpec != null)
            {
                // time and date are keywords for the view's own formats; any other text is handed
                // to DateFormats as a pattern.
                if ("time".equals(dateFormatSpec))
                {
                    df = options.getViewTimeFormat();
                }
                else if ("date".equals(dateFormatSpec))
                {
                    df = options.getViewDateFormat();
                }
                else
                {
                    df = DateFormats.getDateFormat(dateFormatSpec);
                }
            }
            else
            {
                df = options.getViewDateFormat();
            }
        }
        else
        {
            df = DateFormats.getDateFormat(dateStyle, timeStyle);
        }
        
        // A null zone leaves the DateFormat's zone as it came.
        if (timeZone != null)
        {
            df.setTimeZone(timeZone);
        }
        
        ret = df.format(date);
        
        if (shortTime)
        {
            // Short time lowercases the marker, so 3:00 PM becomes 3:00 pm.
            return ret.replace(" AM", " am").replace(" PM", " pm");
        }
        else if (tinyTime)
        {
            //  tiny style time gets handled on it's own
            final String shortTinyApply = ret.replace(" AM", "a").replace(" PM", "p");

            // Tiny time folds the marker and drops whole hours: 3:00 PM becomes 3:00p and then 3p,
            // and 3:30 PM becomes 3:30p. Text with no AM or PM is returned unchanged, so a 24-hour
            // 15:00 keeps its :00.
            if (ret.equals(shortTinyApply))
            {
                return ret;
            }
            else
            {
                return shortTinyApply.replace(":00", "");
            }
        }
        else
        {
            return ret;
        }
    }
}
