/*
 * Provides the week-day loop of AbstractCalendarDaysTag. It prepares a Gregorian calendar whose
 * first day of week comes from the firstDayOfWeek attribute, then hands CalendarDays a provider
 * that builds one WeekDay per day. Each WeekDay publishes the day's name, number, code and weekend
 * flag to the scope under the calendar.week.day.* names.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.AbstractCalendarDay;
import com.bralatix.sdk.sdl.CalendarDay;
import com.bralatix.sdk.sdl.CalendarDays;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.util.Calendar;

public final class CalendarWeekDays extends AbstractCalendarDaysTag {

	public static final String VAR_DAY_WEEKEND = "calendar.week.day.weekend";
	public static final String VAR_DAY_NAME = "calendar.week.day.name";
	public static final String VAR_DAY_NUMBER = "calendar.week.day.number";
	public static final String VAR_DAY_CODE = "calendar.week.day.code";

	/**
	 * A single stateless provider is shared by all tag instances. It ignores the JournalRequest
	 * and the rest of its arguments only feed the WeekDay constructor.
	 */
	private static final CalendarDays.NextDayProvider NEXT_WEEK_DAY_PROVIDER = new CalendarDays.NextDayProvider() {
		@Override
		public final CalendarDay get(final Calendar calendar, final JournalRequest jreq, final int dayOfWeekFieldValue,
				final int index) {
			return new WeekDay(calendar, dayOfWeekFieldValue, index);
		}
	};

	private static final class WeekDay extends AbstractCalendarDay {

		private WeekDay(final Calendar calendar, final int dayOfWeekFieldValue, final int index) {
			super(calendar, dayOfWeekFieldValue, index);
		}

		@Override
		protected final void setCurrentCustom(final Scope s) {
			defaultSetCurrent(s, VAR_DAY_NAME, VAR_DAY_NUMBER, VAR_DAY_CODE, VAR_DAY_WEEKEND);
		}
	}
	
	public static final int getFirstDayOfWeek(final String mnemonic) {
		// Input that does not convert to an int becomes Integer.MIN_VALUE, which matches no case
		// and so takes the locale default.
		final int dayCode = NativeTypeConversion.stringToInt(mnemonic, Integer.MIN_VALUE);
		final int firstDay;
		// Only the Calendar constants 1 (SUNDAY) to 7 (SATURDAY) are taken as given, so 2 selects
		// Monday while 0 or 9 falls to the default branch.
		switch (dayCode) {
		case Calendar.MONDAY:
		case Calendar.TUESDAY:
		case Calendar.WEDNESDAY:
		case Calendar.THURSDAY:
		case Calendar.FRIDAY:
		case Calendar.SATURDAY:
		case Calendar.SUNDAY:
			firstDay = dayCode;
			break;
		default:
			// Falls back to the first day of week of the i18n locale, for example Sunday for
			// Locale.US.
			firstDay = Calendar.getInstance(i18n.getLocale().getLocale()).getFirstDayOfWeek();
			break;
		}
		return firstDay;
	}

	public CalendarWeekDays(final Configuration config) {
		super(config);
	}

	@Override
	protected final Calendar getCalendar(final Scope scope) {
		final Calendar calendar = DateFormats.getGregorianCalendar();
		// The default auto is not a day number, so it leads to the locale's first day. Trimming
		// lets values such as " 2 " still match.
		final String mnemonic = getAttributeValue("firstDayOfWeek", scope, "auto").trim();
		calendar.setFirstDayOfWeek(getFirstDayOfWeek(mnemonic));
		return calendar;
	}

	@Override
	protected final CalendarDays getCalendarDays(final Scope scope, final Calendar calendar, final JournalRequest jreq) {
		return new CalendarDays(calendar, jreq, NEXT_WEEK_DAY_PROVIDER);
	}

	@Override
	protected final JournalRequest getJournalRequest(final Scope scope) {
		// No journal request is used. The provider above never reads it.
		return null;
	}
}
