/*
 * Prints the header, then each entry the journal returns for the request, and finally the footer.
 * Before an entry it prints a date separator whenever that entry's day differs from the day of the
 * last separator. generateImpl keeps two Gregorian calendars in fields: lastCal holds the day of
 * the current group and rightNow is reused for each entry's date. It runs through
 * ClassicTractionView.generate, which times it.
 */
package com.bralatix.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import tsi.sdk.view.ClassicViewAssembly;

/**
 * {@code ChronologyView} is a simple entry list
 * that groups entries based on regular calendar dates.
 */
@Deprecated
public class ChronologyView extends ClassicTractionView {

    /**
     * Reused for every entry so its day and year can be read without building a calendar per
     * entry.
     */
    private Calendar rightNow ;
    /**
     * Day of the most recent separator; it is compared against rightNow to detect a new day.
     */
    private Calendar lastCal  ;

    public ChronologyView(ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override
	protected void generateImpl() throws IOException
    {
	    ClassicViewAssembly assembly = classicAssembly();
	    EntryPrinter        ep       = assembly.getEntryPrinter();
		assembly.getHeader().printHeader();
		Journal           journal    = context.getJournal();
		EntryIterator     iter       = journal.getEntries(jreq);

		Date dt ;

        lastCal = DateFormats.getGregorianCalendar() ;
        // Starting at the epoch makes the first entry print a separator unless it falls on the
        // epoch's own day and year.
        lastCal.setTime(new Date(0)) ;    // long ago, way back in the day!!!

        rightNow = DateFormats.getGregorianCalendar() ;

		ep.printBeforeEntries();
		while ( iter.hasNext() )
        {
            Entry cur = iter.next() ;

            dt = cur.getDate() ;
            rightNow.setTime(dt) ;
            // Both fields are compared because a day-of-year number repeats every year: day 10 of
            // two different years would otherwise share one group. Grouping follows iterator
            // order, so a day that reappears after another day gets a fresh separator.
            if (lastCal.get(Calendar.DAY_OF_YEAR)
                      != rightNow.get(Calendar.DAY_OF_YEAR)
                || lastCal.get(Calendar.YEAR)
                      != rightNow.get(Calendar.YEAR) )
            {
                ep.printDateSeperator(dt);
                // Updated only when a separator is printed, so lastCal keeps naming the current
                // group's day.
                lastCal.setTime(dt);
            }

			ep.printEntry(cur);
		}
		ep.printAfterEntries();

		assembly.getFooter().printFooter();
		// the mbox and biff printers write to the response's stream, the others to the view's writer
		if (context.getResponse().isWriting()) context.getWriter().flush();
	}


    public int getVolumeIndex()
    {
        return 2;
    }

    public EntryFormat createDefaultEntryFormat()
    {
        return new StackedEntryFormat();
    }
}
