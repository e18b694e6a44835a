package com.bralatix.sdk.sdl;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;

import java.util.Calendar;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CalendarDays implements Iterable<CalendarDay> {
	
	/**
	 * Returns -1 after the last day, which ends iteration. Otherwise it wraps from Saturday (7) to
	 * Sunday (1).
	 */
	private static final int getNextDayNumberForIterator(int nextDay, int lastDay) {
		if (nextDay == lastDay)
			return -1;
		else {
			if (nextDay == Calendar.SATURDAY)
				return Calendar.SUNDAY;
			else
				return nextDay + 1;
		}
	}
	
	/**
	 * Day constants run from Sunday=1 to Saturday=7. For example, a Monday (2) first day gives
	 * Sunday (1) as the last day.
	 */
	public static final int getLastDayOfWeek(Calendar c) {
		// first day of week means the calendar's first day of the week
		// last day of the week should be the day before the first day of the week
		int firstDayOfWeek = c.getFirstDayOfWeek();
		// normally, that is SUNDAY, but it might be another day
		// if it is not SUNDAY, then we can just decrement by 1 to get last day
		if (firstDayOfWeek == Calendar.SUNDAY)
			return Calendar.SATURDAY;
		else
			return firstDayOfWeek - 1;
	}
	
	private final Calendar calendar; // this instance's calendar
	private final JournalRequest jreq;
	
	private final NextDayProvider nextDayProvider;
	
	public CalendarDays(Calendar calendar, JournalRequest jreq, NextDayProvider nextDayProvider) {
		this.calendar = calendar;
		this.jreq = jreq;
		this.nextDayProvider = nextDayProvider;
	}
	
	@Override
	public final Iterator<CalendarDay> iterator() {
		return new DayIterator();
	}
	
	public final Calendar getCalendar() {
		return calendar;
	}
	
	public final CJournalRequest getJournalRequest() {
		return jreq;
	}
	
	private final CalendarDay getNextDay(int nextDay, int index) {
		return nextDayProvider.get(calendar, jreq, nextDay, index);
	}
	
	/**
	 * The iterator walks exactly seven days, from the first day of the week to the last. It moves
	 * the shared calendar as it goes, so iterators must not be interleaved.
	 */
	private final class DayIterator implements Iterator<CalendarDay> {
		
		private CalendarDay next;
		
		private int nextDay;
		private final int lastDay;
		private int index;
		
		private boolean ready = false;
		
		private DayIterator() {
			nextDay = calendar.getFirstDayOfWeek();
			lastDay = getLastDayOfWeek(calendar);
			index = 0;
		}
		
		@Override
		public final boolean hasNext() {
			ensureReady();
			if (next == null)
				return false;
			else
				return true;
		}
		
		@Override
		public final CalendarDay next() {
			ensureReady();
			if (next == null)
				throw new NoSuchElementException();
			else {
				CalendarDay ret = next;
				ready = false;
				return ret;
			}
		}
		
		private final void ensureReady() {
			if (!ready) {
				next = loadNext();
				ready = true;
			}
		}
		
		/**
		 * The calendar is set before the provider is called, so the provider sees the current
		 * day's date.
		 */
		private final CalendarDay loadNext() {
			if (nextDay == -1)
				return null;
			// prepare current day, before getting next day
			calendar.set(Calendar.DAY_OF_WEEK, nextDay);
			// get the next day
			CalendarDay ret = getNextDay(nextDay, index);
			// prepare variables for next iteration
			nextDay = getNextDayNumberForIterator(nextDay, lastDay);
			index++;
			// now we can return what we got
			return ret;
		}
		
	}
	
	@FunctionalInterface
	public static interface NextDayProvider {
		
		CalendarDay get(Calendar c, JournalRequest jreq, int currentDay, int index);
		
	}
	
}
