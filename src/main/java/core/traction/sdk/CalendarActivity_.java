package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.CalendarCount;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/** 
 * Gets the number of results it returns for each 
 * day/month/year for which there are items in the results.
 */
public abstract class CalendarActivity_ {

	private final CJournalRequest 	origJreq;
	private final JournalRequest	jreq;

	public static LabelsQuery createLabelsQuery(JournalRequest_ jreq, Label.Status status) {
		return LabelsQueryImpl.createInstance(jreq.ctx, status, jreq.ctx.getUrl().getLabelNames(), 
			Engine.journal.getSdkJournalImpl().getLabelNameType(), true);
	}

	/**
	 * A label status parsed from forType takes priority over the "updated" and "activethreads"
	 * names, and any other value falls back to chronological counts.
	 */
	public static Iterator<CalendarCount> count(CJournalRequest jrequest, String forType) {

		Label.Status labelStatus = Label.Status.view2status(forType, null);
		CalendarActivity_ builder;
		if (labelStatus != null) {
			builder = new CalendarActivityLabelChanged(jrequest, forType, 
				createLabelsQuery((JournalRequest_)jrequest, labelStatus));
		}
		else if ("updated".equals(forType)) {
			builder = new CalendarActivityUpdated(jrequest, forType);
		}
		else if ("activethreads".equals(forType) ) {
			builder = new CalendarActivityActiveThreads(jrequest, forType);
		}
		else {
			builder = new CalendarActivityChron(jrequest, forType);
		}

		Iterator iterator;

		// Range units 13 and 14 give per-month counts for one year, 15 gives per-year counts, and
		// any other unit gives a day grid.
		switch (jrequest.getFocusRange().getRangeUnit()) {

			case 13: 
			case 14: 
				iterator = builder.monthsInYear();
				break;

			case 15: 
				iterator = builder.allYears();
				break;

			default: 
				iterator = builder.daysInMonth();
				break;
		}
		return iterator;
	}

	/**
	 * This runs modifyJournalRequest before the subclass constructor has set its fields, so
	 * overrides must not depend on them.
	 */
	public CalendarActivity_(CJournalRequest origJreq, String forType) {
		this.origJreq = origJreq;
		jreq = origJreq.copy();
		// Only entries.size() is read from each query, so one result is requested per lookup.
		jreq.setSortOrder(CJournalRequest.SORT_NONE);
		jreq.setMaxResults(1);
		modifyJournalRequest(jreq);
	}

	private final int getCalendarDisplayPref() {
		return SimpleProperties.loadInt(getUserCookieProps(), "calendardisplay", 1);
	}

	private final GetProperty getUserCookieProps() {
		return ctx().getCookieProperties().getProperties();
	}

	public final Iterator<CalendarCount> allYears() {

		ArrayList<CalendarCount> ret = new ArrayList<CalendarCount>();
		// Here lookups are skipped for any display preference other than 1. monthsInYear and
		// daysInMonth skip only when it is 2. When skipped, years show 1 and months or days show
		// 0.
		boolean skipLookup = (getCalendarDisplayPref() != 1);

		if (skipLookup) {
			Debug.sdk.println("CalendarActivity_::allYears skipping per-day calendar counts.");
		}

		Context context = ((JournalRequest_)jreq).ctx;
		Date beginning = context.getJournal().getFirstEntryDate();
		Date ending = context.getJournal().getLastEntryDate();

		// TODO: Make sure this calendar has the same timezone
		//	as the date-range.
		Calendar c_beginning = DateFormats.getGregorianCalendar();
		c_beginning.setTime(beginning);
		Calendar c_ending = DateFormats.getGregorianCalendar();
		c_ending.setTime(ending);
		int endYear = c_ending.get(java.util.Calendar.YEAR);

		// Steps one year at a time from the first entry's year to the last entry's year,
		// inclusive.
		while (c_beginning.get(java.util.Calendar.YEAR) <= endYear) {

			String timeFrame = String.valueOf(c_beginning.get(java.util.Calendar.YEAR));

			if (skipLookup) {
				ret.add(new CalendarCount(timeFrame, 1L));
			} else {
    			jreq.setFocusRange(new StandardDateRange(c_beginning.getTime(), 14));
    			EntryIterator entries = this.getEntries();
    			ret.add(new CalendarCount(timeFrame, entries.size()));
  			}

			c_beginning.add(java.util.Calendar.YEAR, 1);
		}
		return ret.iterator();
	}

	public final Iterator<CalendarCount> monthsInYear() {

		ArrayList<CalendarCount> ret = new ArrayList<CalendarCount>();
  		boolean skipLookup = (getCalendarDisplayPref() == 2);

		if (skipLookup) {
			Debug.sdk.println("CalendarActivity_::monthsInYear skipping per-day calendar counts.");
		}

		Date beginning = origJreq.getFocusRange().getBeginDate();
		// TODO: Make sure this range has the same timezone as the date-range.
		Calendar c = DateFormats.getGregorianCalendar();
		c.setTime(beginning);

		// The months are displayed one year at a time,
		// with one range covering each month of that
		// year being used for the query.
		for (int curMonth = 0; curMonth <= 11; curMonth++) {

			// Setting only the month keeps the day of month from the begin date, so a begin day of
			// 31 can overflow into the next month for shorter months.
			c.set(java.util.Calendar.MONTH, curMonth);
			String timeFrame = pad(curMonth + 1) + ":" + c.get(java.util.Calendar.YEAR);

			if (skipLookup) {
				ret.add(new CalendarCount(timeFrame, 0L));
			} else {
				jreq.setFocusRange(new StandardDateRange(c.getTime(), 12));
				EntryIterator entries = this.getEntries();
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

		// Establish first Sunday on or before beginning, and 
		// also the last Saturday on or after end, so that we have a full
		// month that starts on a Sunday and ends on a Saturday. In
		// most cases, these dates will be outside of the range that
		// is displayed, and some cells will be left blank.

		// TODO: Make sure this calendar has the same time-zone as the date-range.
		Calendar firstSun = DateFormats.getGregorianCalendar();
		firstSun.setTime(beginning);
		// Example: if the 1st is a Wednesday, the grid starts three days earlier, on the Sunday of
		// the previous month.
		firstSun.set(java.util.Calendar.DAY_OF_MONTH, 1);
		while (firstSun.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.SUNDAY) {
			firstSun.add(java.util.Calendar.DAY_OF_YEAR, -1);
		}
		// Now firstSun is a Sunday.

		Calendar lastSat = DateFormats.getGregorianCalendar();
		lastSat.setTime(beginning);
		lastSat.set(java.util.Calendar.DAY_OF_MONTH, lastSat.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
		while (lastSat.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.SATURDAY) {
			lastSat.add(java.util.Calendar.DAY_OF_YEAR, 1);
		}
		// Now lastSat is a Saturday.
		Calendar endDate = DateFormats.getGregorianCalendar();
		endDate.setTime(lastSat.getTime());
		// The end is exclusive, so adding one day makes the loop include lastSat itself.
		endDate.add(java.util.Calendar.DAY_OF_YEAR, 1);

		Calendar c = DateFormats.getGregorianCalendar();
		c.setTime(firstSun.getTime());
		while (c.before(endDate)) {
			// The day label is MMDDYYYY with no separators, for example "03052024". The month
			// label is "MM:YYYY".
			String timeFrame = pad(c.get(java.util.Calendar.MONTH) + 1)
				+ pad(c.get(java.util.Calendar.DAY_OF_MONTH))
				+ c.get(java.util.Calendar.YEAR);

			if (skipLookup) {
				ret.add(new CalendarCount(timeFrame, 0L));
			} else {
				jreq.setFocusRange(new StandardDateRange(c.getTime(), 10));
				EntryIterator entries = this.getEntries();
				ret.add(new CalendarCount(timeFrame, entries.size()));
			}
			c.add(java.util.Calendar.DAY_OF_YEAR, 1);
		}
		return ret.iterator();
	}

	protected final Journal getJournal() {
		return ctx().getJournal();
	}

	protected final Context_ ctx() {
		return ((JournalRequest_)origJreq).ctx;
	}

	protected final CJournalRequest getJournalRequest() {
		return jreq;
	}

	protected abstract void modifyJournalRequest(JournalRequest modifyMe);

	protected abstract EntryIterator getEntries();

	private final String pad(int i) {
		return (i < 10 ? "0" + String.valueOf(i) : String.valueOf(i));
	}

}
