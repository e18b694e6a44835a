/*
 * Represents one weekday of a calendar: setCurrent moves the Calendar to this day's weekday, then
 * runs the subclass hook, and defaultSetCurrent saves the day's number, weekend flag, localized
 * name and weekday code into the scope under names the caller chooses.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateUtil;

import java.util.Calendar;

public abstract class AbstractCalendarDay implements CalendarDay {
	
	protected final Calendar calendar;
	protected final int dayOfWeekFieldValue;
	protected final int index;
	
	protected AbstractCalendarDay(Calendar calendar, int dayOfWeekFieldValue, int index) {
		this.calendar = calendar;
		this.dayOfWeekFieldValue = dayOfWeekFieldValue;
		this.index = index;
	}
	
	@Override
	public final void setCurrent(Scope s) {
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeekFieldValue);
		setCurrentCustom(s); // call-back - add additional calendar-day processing logic here
	}
	
	public final void defaultSetCurrent(Scope scope, String dayNameVarName, String dayNumberVarName, String dayCodeVarName, String weekendVarName) {
		// index counts from zero, so the day at index 0 is saved as day number 1.
		SimpleProperties.saveInt(scope, dayNumberVarName, index + 1);
		// Weekend means Saturday or Sunday, whatever the calendar's first day of week is.
		SimpleProperties.saveBoolean(scope, weekendVarName, (dayOfWeekFieldValue == Calendar.SATURDAY || dayOfWeekFieldValue == Calendar.SUNDAY));
		SimpleProperties.saveString(scope, dayNameVarName, DateUtil.i18nDayOfWeekName(dayOfWeekFieldValue));
		SimpleProperties.saveInt(scope, dayCodeVarName, dayOfWeekFieldValue);
	}
	
	protected abstract void setCurrentCustom(Scope scope);
	
}
