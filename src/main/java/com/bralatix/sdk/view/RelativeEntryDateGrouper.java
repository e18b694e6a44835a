package com.bralatix.sdk.view;

import com.bralatix.sdk.util.DateFormats;

import java.util.Calendar;
import java.util.Date;

public abstract class RelativeEntryDateGrouper extends SequentialEntryDateRangeGrouper {

    /**
     * Creates a date range grouper, initializing it with the given named date range boundaries.<br/><br/>
     *
     * Named date ranges must be given in "safe" order, meaning that a given range can rely on all previous ones
     * having been matched if it is itself matched.
     * For example, in a simple date range that involves timepoints such as "before, between, after", must be
     * handled in that order.<br/>
     * In more complex boundary sets, it may be necessary for notions of, e.g., "before, before, between, between, after, after",
     * such that both preceding ranges must be evaluated in order for the date range to be matched.<br/>
     *
     * The order of the boundaries is by their lower bound index, meaning that the date range after the first boundary is the range
     * between the boundary and the immediate next boundary, if defined.
     * For this reason, the boundaries must be sequential and contiguous.
     * Since both before-all and after-all conceptual ranges are guaranteed to exist, a boundary set with a single element
     * results in two possible date ranges: before and after that boundary.
     *
     *
     * @param sequentialRangeEnds the sequential boundaries to use as processing definition.
     */
    public RelativeEntryDateGrouper(NamedDateRangeBoundary[] sequentialRangeEnds){
        super(sequentialRangeEnds);
    }

    /**
     * names and displayNames must be at least as long as daysFromToday, or indexing throws.
     * Boundaries keep the input order, so the offsets should already be sorted.
     */
    public static final NamedDateRangeBoundary[] getDateRangeBoundaries(Date today, int[] daysFromToday, String[] names, String[] displayNames){
        int size = daysFromToday.length;
        // The array holds the calendar-day subtype, so storing any other boundary type in it
        // raises ArrayStoreException.
        NamedDateRangeBoundary[] entryDateBoundaries = new NamedCalendarDayDateBoundary[size];
        Calendar boundaryDay;
        // Since we're comparing based on strict before-now logic, we need to advance the boundary day by 1 to consider
        // "today" as a valid lower boundary. All concepts of "in the previous" are inherently past-focused, and since
        // this utility does comparisons with strict-before-or-after logic, there is no support for "today" being in the
        // past.
        int daysOffset;
        for(int i = 0; i < size; i++){
            // A fresh calendar is needed each pass because add changes it in place.
            boundaryDay = DateFormats.getGregorianCalendarForDay(today);
            // For example, an offset of -7 becomes -6, so with strict before/after tests the
            // boundary still lets the day seven days back count, and an offset of 0 puts the
            // boundary at tomorrow.
            daysOffset = daysFromToday[i] + 1;
            boundaryDay.add(
                    Calendar.DAY_OF_YEAR,
                    daysOffset);
            entryDateBoundaries[i] =
                    new NamedCalendarDayDateBoundary(
                            names[i],
                            displayNames[i],
                            boundaryDay);
        }
        return entryDateBoundaries;
    }

}
