package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.util.Calendar;
import java.util.Date;

/**
 * Base grouper class that uses UTCDisplayDate properties of entries to group them against
 * a set of predefined sequential group boundaries that cover the various intervals
 * of things like dates in the future or the present and past for grouping purposes.
 */
public abstract class SequentialEntryDateRangeGrouper extends AbstractEntryGrouper {
    
    /**
     * Must be sorted so each boundary lies after the previous one; the first boundary that lies
     * after a date names its group, so an unsorted array would put dates in the wrong group.
     */
    private final NamedDateRangeBoundary[] sequentialRangeEnds;
    /**
     * Lower bound of the boundary scan. It stays 0 unless changed elsewhere, so by default every
     * boundary is checked for every entry.
     */
    private int currentBucket;
    
    /**
     * A sequential date range boundary is used to match boundaries of a
     * collection of date ranges, for example matching dates into past vs
     * present vs future ranges, etc.  Note that this interface does not
     * technically require the bounds be dates, but in practice it is
     * likely they are.
     */
    public interface NamedDateRangeBoundary {
        
        /**
         * Returns <code>true</code> if this boundary lies after the specified
         * {@link UTCDisplayDate}.
         */
        boolean isAfter(UTCDisplayDate otherDate);
        
        /** Returns a technical name of this boundary range, e.g. "nextdays". */
        String getName();
        
        /** Returns a human readable name of this boundary range, e.g. "Next 7 Days". */
        String getDisplayName();
    }
    
    /**
     * Simple date range boundaries where the boundary parameter is a {@link Calendar}
     * day.
     */
    public static class NamedCalendarDayDateBoundary implements NamedDateRangeBoundary {
        private final String name;
        private final String displayName;
        /**
         * Compared against the entry's day with Calendar.after, so the boundary day is exclusive.
         * An entry falling on the boundary day itself goes to a later group.
         */
        private final Calendar dateGroupingCalendarForDay;
        
        /** Calendar based */
        public NamedCalendarDayDateBoundary(String name, String displayName, Calendar dateGroupingCalendarForDay) {
            this.name = name;
            this.displayName = displayName;
            this.dateGroupingCalendarForDay = dateGroupingCalendarForDay;
        }
        
        /** Date based */
        public NamedCalendarDayDateBoundary(String name, String displayName, Date dayDate) {
            this(name, displayName, DateFormats.getGregorianCalendarForDay(dayDate));
        }
        
        /**
         * The comparison is performed as dates without times, since the date range group
         * boundaries are only interpreted as date only ranges, not date-time ranges.
         */
        @Override
        public boolean isAfter(UTCDisplayDate otherDate) {
            Calendar testDayCal;
            // All-day dates are compared by their GMT day so that the local zone cannot move them
            // onto the day before or after.
            if (otherDate.isAllDay()) {
                // All day dates are compared using the GMT calendar day
                testDayCal = DateFormats.getGregorianCalendarForDayInGMT(otherDate.getDate());
            } else {
                // Other dates use the default/local time zone to extract the day
                testDayCal = DateFormats.getGregorianCalendarForDay(otherDate.getDate());
            }
            // True only when the boundary day is strictly later than the entry's day. With a
            // boundary of the 10th, an entry on the 9th matches and an entry on the 10th does not.
            return dateGroupingCalendarForDay.after(testDayCal);
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * A fake group returned when a date lies beyond all of the defined boundaries.
     * It has the name "none".
     */
    private final EntryGroup FAKE_INFINITY_FUTURE_END_BOUNDARY_GROUP_INFO = new SimpleEntryGroup("none",
            i18n.core("due_date_grouping_displayname_none"));
    
    /**
     * Constructs a base class that matches entries with relative date span endpoints that are used as
     * boundaries on grouping into "segments" on a journal page (for example due dates that are due
     * in the past, the next 7 days, or the next 30 days etc.).
     * 
     * @param definedSequentialRangeEnds   Sorted list of date boundaries to group entries into.
     */
    public SequentialEntryDateRangeGrouper(NamedDateRangeBoundary[] definedSequentialRangeEnds) {
        // The array is stored as given, so changes the caller makes to it later still affect
        // grouping.
        this.sequentialRangeEnds = definedSequentialRangeEnds;
        this.currentBucket = 0;
    }
    
    /**
     * Returns the {@link EntryGroup} that the specified {@link Entry} belongs to based on the date returned by
     * the concrete implementation.
     */
    @Override
    public final EntryGroup getEntryGroup(Entry entry, GroupedEntryIterator iter) {
        return getEndBoundaryEntryGroup(getDayDate(entry));
    }
    
    /**
     * Returns the relevant date of the entry, which may or may not be an all day date.
     */
    protected abstract UTCDisplayDate getDayDate(Entry entry);
    
    @Override
    public void modifyScopeForCurrentIteration(Scope scope, GroupedEntry groupedEntry) {
    }
    
    /**
     * Returns the group of the first boundary, starting at the current bucket, that lies after
     * the specified date, or the fake "none" group if there is none.
     */
    private final EntryGroup getEndBoundaryEntryGroup(UTCDisplayDate date) {
        // Linear scan that stops at the first match. For boundaries [today, today+7], a date
        // tomorrow fails the first boundary and matches the second.
        for (int newBucket = currentBucket; newBucket < sequentialRangeEnds.length; newBucket++) {
            if (contains(sequentialRangeEnds[newBucket], date)) {
                // A new group is built on every call. SimpleEntryGroup compares by name, so equal
                // names still count as the same group.
                return new SimpleEntryGroup(sequentialRangeEnds[newBucket].getName(), sequentialRangeEnds[newBucket].getDisplayName());
            }
        }
        // Return the dummy group as we went too far along the list.
        return FAKE_INFINITY_FUTURE_END_BOUNDARY_GROUP_INFO;
    }
    
    /**
     * Returns <code>true</code> if the specified date lies before the specified boundary.
     */
    private final boolean contains(NamedDateRangeBoundary boundary, UTCDisplayDate date) {
        return boundary.isAfter(date);
    }
}
