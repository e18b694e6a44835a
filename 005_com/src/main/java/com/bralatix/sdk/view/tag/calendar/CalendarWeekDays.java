/*
 * Configures the shared days-tag base for a single week. It supplies a Gregorian calendar whose
 * first day of week comes from the firstDayOfWeek attribute, and a CalendarDays sequence whose
 * items are WeekDay objects. Each WeekDay publishes the calendar.week.day variables into the
 * scope. The journal request supplied to the base is null.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.util.Calendar;

public final class CalendarWeekDays extends AbstractCalendarDaysTag
{
	/**
	 * These are the names under which each WeekDay publishes its day name, number, code and
	 * weekend flag through defaultSetCurrent.
	 */
	public static final String VAR_DAY_WEEKEND          = "calendar.week.day.weekend";
	public static final String VAR_DAY_NAME             = "calendar.week.day.name";
	public static final String VAR_DAY_NUMBER           = "calendar.week.day.number";
	public static final String VAR_DAY_CODE             = "calendar.week.day.code";

	private static final class WeekDay extends AbstractCalendarDay {
		private WeekDay(final Calendar calToClone,final int dayOfWeekFieldValueToSet,final int dayOfCalendarIndex)
		{
			super(calToClone,dayOfWeekFieldValueToSet,dayOfCalendarIndex);
		}
		
		@Override
		protected final void setCurrentCustom(final Scope s)
		{
			defaultSetCurrent(s,VAR_DAY_NAME,VAR_DAY_NUMBER,VAR_DAY_CODE,VAR_DAY_WEEKEND);
		}
	}

	public static final int getFirstDayOfWeek(final String firstDayOfWeek)
	{
		final int firstDayOfWeekInt = NativeTypeConversion.stringToInt(firstDayOfWeek,Integer.MIN_VALUE);
		// Only the seven Calendar day constants, 1 for SUNDAY through 7 for SATURDAY, are
		// accepted. "2" gives MONDAY, while "auto", "9" or an unparsable value gives the locale's
		// first day.
		switch(firstDayOfWeekInt)
		{
			default:
			{
				// The locale comes from i18n, so the result follows the user's locale; en_US, for
				// instance, starts weeks on Sunday.
				return Calendar.getInstance(i18n.getLocale().getLocale()).getFirstDayOfWeek();
			}
			case Calendar.SUNDAY:
			case Calendar.MONDAY:
			case Calendar.TUESDAY:
			case Calendar.WEDNESDAY:
			case Calendar.THURSDAY:
			case Calendar.FRIDAY:
			case Calendar.SATURDAY:
			{
				return firstDayOfWeekInt;
			}
		}
	}
	
	@Override
	protected final Calendar getCalendar(final Scope s) 
	{
		final Calendar cal = DateFormats.getGregorianCalendar();
		// The "auto" default sends an absent attribute to the locale branch, and the trim lets " 2
		// " parse as Monday.
		cal.setFirstDayOfWeek(getFirstDayOfWeek(this.getAttributeValue("firstDayOfWeek",s,"auto").trim()));
		return cal;
	}

	/**
	 * One provider instance serves every evaluation. Each call builds a new WeekDay from the
	 * calendar, day-of-week value and index it is given.
	 */
	private static final CalendarDays.NextDayProvider NEXT_WEEK_DAY_PROVIDER = new CalendarDays.NextDayProvider()
	{
		@Override
		public final CalendarDay get(final Calendar calToClone,final JournalRequest jreqToClone,final int dayOfWeekFieldValueToSet,final int dayOfCalendarIndex)
		{
			return new WeekDay(calToClone,dayOfWeekFieldValueToSet,dayOfCalendarIndex);
		}
	};

	@Override
	protected final CalendarDays getCalendarDays(final Scope s,final Calendar cal,final JournalRequest jreq)
	{
		final CalendarDays cd = new CalendarDays(cal,jreq,NEXT_WEEK_DAY_PROVIDER);
		return cd;
	}

	@Override
	protected final JournalRequest getJournalRequest(final Scope s)
	{
		return null;
	}
}
