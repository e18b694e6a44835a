/*
 * Loops over the days of one week of a calendar and evaluates the tag's children once per day,
 * with that day's values placed in a child scope. eval gets the calendar, journal request and a
 * DayIterator from subclasses, calls init on the iterator, publishes the calendar, and hands each
 * Day to setCurrent before its children run. The iterator and every Day share one Calendar
 * instance and move its DAY_OF_WEEK field as they go.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base logic for the {@link CalendarMonthDays month days} and {@link CalendarWeekDays week days} tags.
 * <p/>
 * TODO: this loop assumes 7 days; look into generalizing.
 */
public abstract class AbstractCalendarDaysTag extends LoopTag
{
	protected AbstractCalendarDaysTag(Configuration config)
	{
		super(config);
	}

    /**
     * One day of the loop, holding the same Calendar object that the iterator moves.
     */
    protected abstract static class AbstractCalendarDay implements Day
    {
        protected final Calendar calendar;
        protected final int dayOfWeekFieldValue;
        protected final int index;
        
        protected AbstractCalendarDay(Calendar calendar, int dayOfWeekFieldValue, int index)
        {
            this.calendar = calendar;
            this.dayOfWeekFieldValue = dayOfWeekFieldValue;
            this.index = index;
        }
    
        /**
         * This step is needed because next() prefetches: when a Day is returned, the iterator has
         * already set the calendar to the following day.
         */
        public final void setCurrent(Scope s)
        {
            // The shared calendar is moved to this day before the subclass sets up the scope.
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeekFieldValue);
            setCurrentCustom(s);
        }
	
        protected abstract void setCurrentCustom(Scope s);
        
        /**
         * Writes the standard per-day variables: the 1-based loop position (index 0 gives 1),
         * whether the day is Saturday or Sunday, the localized name, and the raw Calendar constant
         * (Sunday is 1, Saturday is 7).
         */
        public final void defaultSetCurrent(Scope s, String dayNameVarName, String dayNumberVarName, String dayCodeVarName, String weekendVarName)
        {
            SimpleProperties.saveInt(s, dayNumberVarName, index + 1);
            
            SimpleProperties.saveBoolean(s, weekendVarName, dayOfWeekFieldValue == Calendar.SATURDAY || dayOfWeekFieldValue == Calendar.SUNDAY);
            SimpleProperties.saveString(s, dayNameVarName, DateUtil.i18nDayOfWeekName(dayOfWeekFieldValue));
            SimpleProperties.saveInt(s, dayCodeVarName, dayOfWeekFieldValue);
        }
    }
    
    
    protected static interface DayIterator extends Iterator<Day>
    {
        /**
         * Must be called once before hasNext or next, because it loads the first day.
         */
        void init();
    }
    
    
    protected static interface Day
    {
        void setCurrent(Scope s);
    }
    
    
    protected abstract static class AbstractCalendarDayIterator implements DayIterator
    {
        private final Calendar calendar;
        /**
         * The prefetched day for next() to return; it is null before init and after the week is
         * used up.
         */
        private Day next;
        
        /**
         * The DAY_OF_WEEK value to produce next, or -1 once lastDay has been produced.
         */
        private int nextDay;
        private final int lastDay;
        
        private int index;
        
        protected AbstractCalendarDayIterator(Calendar calendar)
        {
            this.calendar = calendar;
            
            nextDay = calendar.getFirstDayOfWeek();
            lastDay = CalendarMonthWeeks.getLastDayOfWeek(calendar);
            index = 0;
        }
        
        /**
         * Calling this a second time would throw away the prefetched day.
         */
        public final void init()
        {
            findNext();
        }
        
        public final boolean hasNext()
        {
            if (next == null) return false;
            return true;
        }
        
        public final Day next()
        {
            if (next == null)
            {
                throw new NoSuchElementException();
            }
            
            // Prefetching here moves the shared calendar past ret.
            Day ret = next;
            findNext();
            return ret;
        }
        
        private final void findNext()
        {
            next = getNext();
        }
        
        private final Day getNext()
        {
            if (nextDay == -1)
            {
                return null;
            }
            
            calendar.set(Calendar.DAY_OF_WEEK, nextDay);
            Day ret = getNext(calendar, nextDay, index);
            
            nextDay = getNextDayNumberForIterator(nextDay, lastDay);
            index++;
            
            return ret;
        }
        
        protected abstract Day getNext(Calendar calendar, int dayOfWeekFieldValue, int index);
        
        public final void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
    
    
    /**
     * Example with Monday (2) as the first day and Sunday (1) as the last: the walk goes 2 through
     * 7, Saturday wraps to 1, and 1 equals lastDay, so -1 ends the walk after seven days.
     */
    private static final int getNextDayNumberForIterator(int nextDay, int lastDay)
    {
        if (nextDay == lastDay) // run once around the wheel
        {
            return -1;
        }
        if (nextDay == Calendar.SATURDAY)
        {
            return Calendar.SUNDAY;
        }
        return nextDay + 1;
    }
    
    
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        // With no calendar nothing is rendered, not even the none children.
        Calendar calendar = getCalendar(scope);
        if (calendar == null) return;
        
        Scope s = scope.create(this);
        
        JournalRequest jrequest = getJournalRequest(scope);
        DayIterator iter = getDayIterator(scope, calendar, jrequest);
        
        iter.init();
        onBeforeLoop(s, calendar, jrequest);
        
        // Counts each day handed to shouldContinueLoop, including a day that stops the loop.
        int loopCounter = 0;
        if (iter != null)
        {
            applySkipAttribute(scope, iter);
            
            int max = getMaxAttribute(scope);
            
            while (iter.hasNext())
            {
                // The day's variables are set before shouldContinueLoop runs, so the check can see
                // them.
                iter.next().setCurrent(s);
                
                if (!shouldContinueLoop(loopCounter++, iter, s, max)) break;
                evalChildren(s, out);
            }
        }
		
		// Evaluate any "none" children depending on how many cycles ran.
		evalNones(loopCounter, s, out);
    }
    
    protected abstract Calendar getCalendar(Scope scope);
    protected abstract JournalRequest getJournalRequest(Scope scope);
    protected abstract DayIterator getDayIterator(Scope scope, Calendar calendar, JournalRequest jrequest);
    
    /**
     * This runs after init, so the calendar has already been moved to the first day when it is
     * published.
     */
    protected void onBeforeLoop(Scope s, Calendar calendar, JournalRequest jrequest)
    {
        // Set the current calendar once around the entire looping logic.
        CalendarMonth.setCurrentCalendar(s, calendar);
        
        if (jrequest != null)
        {
    		s.setCurrentJournalRequest(jrequest);
        }
    }
}
