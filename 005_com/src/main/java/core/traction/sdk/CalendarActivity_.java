package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.CalendarCount;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/**
 * Generates aggregate activity information for the calendar display. Subclasses
 * implement methods to count different types of objects called where appropriate.
 */
public abstract class CalendarActivity_ {

    /** the original journalrequest */
    private final CJournalRequest origJreq;
    /** the modified journal request */
    private final JournalRequest jreq;

    /**
     * The primarly access point for the "counting" capability -- determines the
     * the correct implementation based on the current request / view mode then
     * defers the actual number crunching to the subclass
     */
    public static Iterator<CalendarCount> count(CJournalRequest jreq,
                                                String forType)
    {
        //note: forType may be either a view mode or a label name, but not both
        //      (i.e., this is only called to work on label name counts if an
        //      editing label filter, otherwise, the chron/updated/activethreads
        //      view modes take over)

        final Label.Status labelStatus =
                           Label.Status.view2status(forType, null);

        // A status parsed from forType takes precedence; only when none parses is forType read as
        // a view mode, and any unknown mode falls back to chronological.
        final CalendarActivity_ builder;
        if (labelStatus != null) {
            builder = new CalendarActivityLabelChanged(
                                 jreq, forType,
                                 ((JournalRequest_)jreq).ctx.getUrl().getLabelNames(),
                                 labelStatus);
        } else {
            if ("updated".equals(forType)) {
                builder = new CalendarActivityUpdated(jreq, forType);
            } else
            if ("activethreads".equals(forType)) {
                builder = new CalendarActivityActiveThreads(jreq, forType);
            } else {
                builder = new CalendarActivityChron(jreq, forType);
            }
        }

        // range units 13 and 14 show months, 15 shows years, all else shows days
        switch(jreq.getFocusRange().getRangeUnit()) {
        // Focus range units 13 and 14 give per-month counts, 15 gives per-year counts, and every
        // other unit gives per-day counts.
        case 13:
        case 14: return builder.monthsInYear();
        case 15: return builder.allYears();
        default: return builder.daysInMonth();
        }
    }

    /**
     * Constructor
     */
    public CalendarActivity_(CJournalRequest origJreq, String forType) {
        this.origJreq = origJreq;
        //this is a copy so we don't have to worry about modifying the
        //request in ways that break the primary page
        this.jreq  = origJreq.copy();
        // Only the count of matches is read, so the copy is set to sort order 0 with one maximum
        // result.
        this.jreq.setSortOrder(0);
        this.jreq.setMaxResults(1);
        //let the subclass tailor the copied request
        modifyJournalRequest(this.jreq);
    }

    /*
     * Start Simple Helpers
     *
     */

    /** Get the current user's calendardisplay setting. */
    private final int getCalendarDisplayPref() {
        return SimpleProperties.loadInt(getUserCookieProps(), "calendardisplay",
                                        /*default=*/1);
    }

    /** Get the cookie-property source for the current user. */
    private final GetProperty getUserCookieProps() {
        return ctx().getCookieProperties().getProperties();
    }

    /*
     * Primary Methods
     *
     */

    /**
     * Counts the entries of each year from the year of the first entry
     * through the year of the last entry.
     */
    public final Iterator<CalendarCount> allYears() {
        ArrayList<CalendarCount> ret = new ArrayList<CalendarCount>();

        // Unlike the month and day views, any display setting other than 0 skips lookups here, and
        // skipped years report 1 instead of 0.
        final boolean skipLookup = (getCalendarDisplayPref() != 0);

        if (skipLookup) {
            Debug.sdk.println("CalendarActivity_::allYears skipping per-day calendar counts.");
        }

        final Context c = ((JournalRequest_)jreq).ctx;
        // Spans the journal's whole history; each year from first to last entry gets one count,
        // e.g. 2019 to 2021 gives three entries.
        Date beginning = c.getJournal().getFirstEntryDate();
        Date ending    = c.getJournal().getLastEntryDate();

        final Calendar cBeginning = DateFormats.getGregorianCalendar();
        cBeginning.setTime(beginning);
        final Calendar cEnding = DateFormats.getGregorianCalendar();
        cEnding.setTime(ending);

        final int endYear = cEnding.get(Calendar.YEAR);

        while (cBeginning.get(Calendar.YEAR) <= endYear) {
            final String timeFrame = String.valueOf(cBeginning.get(Calendar.YEAR));

            if (skipLookup) {
                ret.add(new CalendarCount(timeFrame, 1L));
            }
            else {
                // Each pass moves the shared copied request's focus onto the current year with
                // unit 14, then queries.
                jreq.setFocusRange(new StandardDateRange(cBeginning.getTime(), 14));
                EntryIterator entries = getEntries();
                ret.add(new CalendarCount(timeFrame, entries.size()));
            }

            //bump year & go again
            cBeginning.add(Calendar.YEAR, 1);
        }

        return ret.iterator();
    }

    public final Iterator<CalendarCount> monthsInYear() {
        ArrayList<CalendarCount> ret = new ArrayList<CalendarCount>();

        // A calendardisplay of 2 skips the queries, and every month then reports 0.
        final boolean skipLookup = (getCalendarDisplayPref() == 2);

        if (skipLookup) {
            Debug.sdk.println("CalendarActivity_::monthsInYear skipping per-day calendar counts.");
        }

        //extract the input date -- this is needed to set up months in year
        Date beginning = origJreq.getFocusRange().getBeginDate();

        //only the month is changed below
        final Calendar c = DateFormats.getGregorianCalendar();
        c.setTime(beginning);

        //WARNING Hardcoded to twelve months
        for(int curMonth=0; curMonth <= 11; curMonth++) {
            //resetting the month is all we need to do to move the
            //Calendar up and down -- pretty spiffy
            c.set(Calendar.MONTH, curMonth);

            // Labels look like "03:2021", with months numbered from 1.
            final String timeFrame = pad(curMonth + 1) + ":" + c.get(Calendar.YEAR);

            if (skipLookup) {
                ret.add(new CalendarCount(timeFrame, 0L));
            }
            else {
                // Unit 12 is used for the focus range of each month.
                jreq.setFocusRange(new StandardDateRange(c.getTime(), 12));
                EntryIterator entries = getEntries();
                ret.add(new CalendarCount(timeFrame, entries.size()));
              }
        }

        return ret.iterator();
    }

    public final Iterator<CalendarCount> daysInMonth() {
        ArrayList<CalendarCount> ret = new ArrayList<CalendarCount>();

        Date beginning = origJreq.getFocusRange().getBeginDate();

        boolean skipLookup = (getCalendarDisplayPref() == 2);

        if (skipLookup) {
            Debug.sdk.println("CalendarActivity_::daysInMonth skipping per-day calendar counts.");
        }

		// The grid begins on the Sunday on or before the first of the month, e.g. the 1st falls on
		// a Wednesday, so three days of the prior month are included.
		final Calendar firstSundayOnOrBeforeFirstDayOfMonth = DateFormats.getGregorianCalendar();
		firstSundayOnOrBeforeFirstDayOfMonth.setTime(beginning);  
		firstSundayOnOrBeforeFirstDayOfMonth.set(Calendar.DATE, 1);
		while (firstSundayOnOrBeforeFirstDayOfMonth.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
			firstSundayOnOrBeforeFirstDayOfMonth.add(Calendar.DAY_OF_YEAR, -1);

		final Calendar lastSaturdayOnOrAfterLastDayOfMonth = DateFormats.getGregorianCalendar();
		lastSaturdayOnOrAfterLastDayOfMonth.setTime(beginning);  
		// The grid ends on the Saturday on or after the last day of the month, so rows cover whole
		// weeks.
		lastSaturdayOnOrAfterLastDayOfMonth.set(Calendar.DATE, lastSaturdayOnOrAfterLastDayOfMonth.getActualMaximum(Calendar.DATE));
		while (lastSaturdayOnOrAfterLastDayOfMonth.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
			lastSaturdayOnOrAfterLastDayOfMonth.add(Calendar.DAY_OF_YEAR, 1);

		/* Trick with our JournalRequests is to create one day after the end date to get 00:00 */
		final Calendar firstDayOutsideOfRange = DateFormats.getGregorianCalendar();
		firstDayOutsideOfRange.setTime(lastSaturdayOnOrAfterLastDayOfMonth.getTime());
		// The exclusive end is the day after that Saturday, so the loop includes the Saturday
		// itself.
		firstDayOutsideOfRange.add(Calendar.DAY_OF_YEAR, 1);

		/* Count days that overlap months! */
        final Calendar day = DateFormats.getGregorianCalendar();
        day.setTime(firstSundayOnOrBeforeFirstDayOfMonth.getTime());
		while(day.before(firstDayOutsideOfRange))
		{
			/* The string is what we will use to look up the day on the calendar */
			String timeFrame = pad(day.get(Calendar.MONTH)+1) + pad(day.get(Calendar.DAY_OF_MONTH)) + day.get(Calendar.YEAR);

            if (skipLookup) {
                ret.add(new CalendarCount(timeFrame, 0L));
            } else {
                // Unit 10 is used for the focus range of each day.
                jreq.setFocusRange(new StandardDateRange(day.getTime(), 10));

                EntryIterator entries = getEntries();
                ret.add(new CalendarCount(timeFrame, entries.size()));
            }

			/* Count the next day! */
			day.add(Calendar.DAY_OF_YEAR, 1);
		}

        return ret.iterator();
    }

    /** Pad single-digit numbers with leading zero's. */
    private final String pad(int i) {
        // Pads single digits to two characters, e.g. 3 becomes "03"; 10 and above stay as they
        // are.
        return (i < 10 ? "0"+String.valueOf(i) : String.valueOf(i));
    }

    /*
     * Simple Accessors
     *
     */

    protected final Journal getJournal() {
        return ctx().getJournal();
    }

    protected final Context_ ctx() {
        // The original request is used for the context; the copy is never used for this.
        return ((JournalRequest_)origJreq).ctx;
    }

    protected final CJournalRequest getJournalRequest() {
        return jreq;
    }

    /**
     * Callback in CalendarActivity_ to tailor the journal request for type-specific
     * needs.
     *
     * @param   jreq  request to modify (non-null)
     */
    protected abstract void modifyJournalRequest(JournalRequest jreq); 

    /**
     * Callback in CalendarActivity_ to perform the particular type-specific journal query.
     *
     * @return results (non-null)
     */
    protected abstract EntryIterator getEntries();
}
