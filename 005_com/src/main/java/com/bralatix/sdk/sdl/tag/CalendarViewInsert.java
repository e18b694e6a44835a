package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.joda.time.DateMidnight;
import org.joda.time.Interval;

/**
 * Plots the current entry on a calendar, using its date range or
 * the start and end values named by the tag attributes.
 */
public class CalendarViewInsert extends Tag
    {
    public CalendarViewInsert(Configuration config)
    {
        super(config);
    }

    /*
     * Attributes
     */
    
    /** Calendar Name - to support multiple calendars on one page */
    public static final String  VAR_PREFIX      = "_calendar_";
    /**
     * The name attribute picks one of several calendars. The view is stored as the global variable
     * "_calendar_" plus the name, for example "_calendar_default".
     */
    public static final String  DEFAULT_NAME    = "default";
    public static final String  ATTR_NAME       = "name";
    
    public static final String  ATTR_ALLDAY     = "allday";
    public static final String  ATTR_START      = "start";
    public static final String  ATTR_END        = "end";
    public static final String  ATTR_STARTTIME  = "starttime";
    public static final String  ATTR_ENDTIME    = "endtime";
  
    /**
     * Convenience function to retrieve the calendar view for a
     * given tag.
     */
    public static  final CalendarView<EntryCalendarEvent>  getCalendarView(Tag tag, Scope scope, boolean create)
        {
        String  name = tag.getAttributeValue(ATTR_NAME, scope, DEFAULT_NAME);
                name = VAR_PREFIX+name;
        
        // This cast is unchecked. Another object stored under the same global name would fail only
        // where the view is later used.
        CalendarView<EntryCalendarEvent> ret = (CalendarView<EntryCalendarEvent>) scope.getGlobalVariable(name);
        // Only callers that pass create=true, such as the insert tag, make a new view. Readers get
        // null instead.
        if ( (null == ret) && (create) )
            {
            ret = new CalendarView<EntryCalendarEvent>();
            scope.setGlobalVariable(name, ret);
            }
            
        return ret;
        }    
        
        public static  final DateMidnight getDate(Tag tag, Scope scope)
                {
                    // The date attribute holds epoch milliseconds. It is truncated to midnight in
                    // the i18n time zone.
                    String  val  = tag.getAttributeValue("date", scope);
                    if (val != null)
                        {
                        long    date = NativeTypeConversion.string2long(val, -1);
                        // -1 marks a missing or unparsable value, so a real instant at -1 ms
                        // cannot be given.
                        if ( -1 != date)
                            return  new DateMidnight(date, i18n.getDateTimeZone()); 
                        }
                        
                    return null;
                }
            
    /**
     * attrtime holds milliseconds directly and wins. Otherwise attr names an entry property whose
     * value is read as milliseconds. The result is -1 when neither yields a number.
     */
    public final long getDate(String attr, String attrtime,Scope scope, Entry entry)
        {
        // Check if there's an attribute that directly contains the milliseconds.
        long    time = NativeTypeConversion.string2long(getAttributeValue(attrtime, scope), -1);        
        if (time == -1)
            {
            String key  = getAttributeValue(attr, scope);
            if (key != null)
                {
                String  val   = entry.getProperties().getProperty(key);
                        time  = NativeTypeConversion.string2long(val, -1);
                }
            }
            
        return time;
        }
        
    /**
     * A missing end (-1) always counts as all-day. Otherwise key names an entry property read as a
     * boolean, defaulting to false.
     */
    public final static boolean isAllDay(String key, Entry entry, long endDate) {
        if (endDate == -1)
        {
            return true;
        }
        
        // If key is null, getProperty receives null; this happens when the allday attribute is
        // absent.
        String  val   = entry.getProperties().getProperty(key);
        return NativeTypeConversion.string2boolean(val, false);
    }
    
    
    @Override
    public void eval(Scope scope,  PrintWriter out) throws IOException
        {
        // This view is created if absent, so later tags with the same name find it.
        CalendarView<EntryCalendarEvent>    calendar = getCalendarView(this, scope, true);
        Entry                               entry    = scope.getCurrentEntry();
        
        UTCCalendarDateRange range = getRange (scope,entry);
        
        // With no range from the attributes or the entry, nothing is plotted and only a warning is
        // logged.
        if (range == null) {
            Debug.logWarning ("Tried to plot " + entry.getTractionId() + " on the calendar, but it had no date range.");
            return;
        }
        
        // Do the date arithmetic with the date range.
        long startTime = range.getStartDate().getTime();
        long endTime = range.getEndDate().getTime();
        boolean isAllDay = range.isAllDay();

        Interval duration = DateUtil.createInterval(startTime, endTime, isAllDay,i18n.getTimeZone());
        
        // Entries whose class sets no calendar_sort_priority get Integer.MAX_VALUE.
        int calendarSortPriority = SimpleProperties.loadInt(entry.getEntryClass().getConfiguration(), "calendar_sort_priority", Integer.MAX_VALUE);
        
        EntryCalendarEvent  event = new EntryCalendarEvent(duration, entry, isAllDay,calendarSortPriority);
        calendar.insertEvent(event); 
    }
    
    /**
     * Tag attributes take precedence. The entry's own calendar range is used only when the
     * attributes give none.
     */
    protected UTCCalendarDateRange getRange(Scope scope, Entry entry) {
        
        // Attributes of the tag take precedence over the entry's own date range
        UTCCalendarDateRange range = getRangeFromAttrs(scope,entry);
        
        if (range != null)
            return range;
        
        // Try to use the calendar range
        return entry.getCalendarDateRange(false);
    }
    
    protected final UTCCalendarDateRange getRangeFromAttrs(Scope scope, Entry entry) {
        
        // We only have a range if we have a start or a start time
        if ((getAttributeValue(ATTR_START,scope,"").trim().length() == 0) && (getAttributeValue(ATTR_STARTTIME,scope,"").trim().length() == 0)) {
            return null;
        }
        
        // We have a start or a start time, and maybe an end or an end time
        long startTime = getDate(ATTR_START,ATTR_STARTTIME,scope,entry);
        // The end may be -1, which becomes a Date at -1 ms and also forces all-day in isAllDay.
        long endTime   = getDate(ATTR_END,ATTR_ENDTIME,scope,entry);           
        String allday = getAttributeValue(ATTR_ALLDAY,scope);
        boolean isAllDay = isAllDay(allday,entry,endTime);
        Date startDate = new Date(startTime);
        Date endDate = new Date(endTime);
        
        // The range is whatever we have  been setup with from the template.
        return new DateUtil.SimpleUTCCalendarDateRange (startDate,endDate,isAllDay,isAllDay &&startDate.equals(endDate));
    }
    
    protected boolean isForIcal(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue("ical", scope, null), false);
    }
    
 }
