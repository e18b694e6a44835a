package com.bralatix.sdk.util;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.sdl.Scope;

import java.util.Calendar;
import java.util.Date;

public final class DueStatusUtil
{
	/********************************************************************************
	 * Constructors
	 ********************************************************************************/
	private DueStatusUtil()
	{
	}

	/********************************************************************************
	 * Inner Enumeration Classes
	 ********************************************************************************/
	/**
	 * enum containing all of the evaluated status's of the due date.
	 * <i>NoEntry</i>                   - the passed value didn't point back to an entry<br>
	 * <i>WrongType (m)</i>          - the entry was other than requested custom entry type<br>
	 * <i>Complete</i>                  - the entry was considered to be complete<br>
	 * <i>NotOpen (m)</i>            - label not open<br>
	 * <i>NotDue (m)</i> - no due date set<br>
	 * <i>DuePast</i>                   - the due date was set to a date in the past<br>
	 * <i>DueToday</i>                  - the entry was for the day<br>
	 * <i>DueTomorrow</i>               - the entry was for tomorrow<br>
	 * <i>DueNext7Days</i>              - the entry is within 7 days<br>
	 * <i>DueNext30Days</i>             - the entry is within 30 days<br>
	 * <i>DueFuture</i>                 - the entry is over 30 days out
	 */
	public enum DueStatus
	{
		/** no entry */
		NoEntry,
		/** entry of wrong type */
		WrongType,
		/** entry considered complete */
		Complete,
		/** label not open */
		NotOpen,
		/** no due date set */
		NotDue,
		/** due date is set to a date in the past */
		DuePast,
		/** due date of today */
		DueToday,
		/** due date of tomorrow */
		DueTomorrow,
		/** due within the next 7 calendar days */
		DueNext7Days,
		/** due within the next 30 calendar days */
		DueNext30Days,
		/** due after next 30 calendar days */
		DueFuture;
		/**
		 * Lower-cased constant name, for example DueNext7Days gives "duenext7days".
		 */
		public String getName()
		{
			return name().toLowerCase();
		}
	}

	/**
	 * enum for a given entry's completion status. you are not closed or open in and by yourself;
	 * the labels you have tell us if you are open or closed.<br>
	 * <i>Open</i>   - todo and not done<br>
	 * <i>Closed</i> - done and not todo<br>
	 * <i>Mixed</i>  - todo and done<br>
	 * <i>None</i>   - neither todo nor done
	 */
	public enum CompletionStatus
	{
		/** todo and not done */
		Open,
		/** done and not todo */
		Closed,
		/** todo and done */
		Mixed,
		/** neither todo nor done */
		None;

		/********************************************************************************
		 * Static Methods
		 ********************************************************************************/
		/**
		 * Takes whether a given entry belongs to a 'todo' label and whether it belongs to
		 * a 'done' label, and returns the resulting completion status.
		 */
		public static final CompletionStatus fromEntryProjTodoDoneStatus(boolean hasEntryProjTodo, boolean hasEntryProjDone)
		{
			if (hasEntryProjTodo)
			{
				// todo label
				if (hasEntryProjDone)
				{
					// done label; mixed
					return Mixed;
				}
				else
				{
					// no done label; open
					return Open;
				}
			}
			else
			{
				// no todo label
				if (hasEntryProjDone)
				{
					// done label; closed
					return Closed;
				}
				else
				{
					// no done label; none
					return None;
				}
			}
		}
	}

	/********************************************************************************
	 * Static Methods
	 ********************************************************************************/
	/**
	 * getDueDateRangeStatus takes the current scope, whose current entry and today's date
	 * are used, and a custom entry type that determines whether the current item being
	 * queried is one that the caller wishes to consider.
	 */
	public static final DueStatus getDueDateRangeStatus(Scope scope, String customEntryType)
	{
		return DueStatusUtil.getDueDateRangeStatus(
			 scope.getCurrentEntry(),
			 scope.getContext().getTodaysDate(),
			 customEntryType);
	}


	/**
	 * Takes an Entry, today's date and a custom entry type to see if this entry may be considered, and
	 * computes the entry's due status from its labels and its due date.
	 *
	 * @param customEntryType (m) - the custom entry type that is desired.
	 */
	public static final DueStatus getDueDateRangeStatus(Entry e, Date todaysDate, String customEntryType)
	{
		// check for a null entry
		if (e == null) return DueStatus.NoEntry;
		// check for a mis-matched custom entry type
		if (customEntryType != null && !customEntryType.equals(e.getCustomEntryType())) return DueStatus.WrongType;

		// check the status of the entry
		switch (getLabeledStatus(e))
		{
			// An entry with only a done label is complete whatever its due date; Open and Mixed
			// both fall through to the due date check.
			case Closed:
				return DueStatus.Complete;
			case None:
				return DueStatus.NotOpen;
		}
		// Reached only for Open or Mixed entries; a missing "due" date yields NotDue.
		return getDueDateRangeStatusName(e.getStandardDate(Entry.STANDARD_DATE_DUE),todaysDate);
	}

	/**
	 * getDueDateRangeStatusName takes the given UTCDisplayDate object and returns back the
	 * DueStatus of that object.
	 */
	public static final DueStatus getDueDateRangeStatusName(UTCDisplayDate dueDate, Date todaysDate)
	{
		// if no due date, no status
		if (dueDate == null)
			return DueStatus.NotDue;

		// determine the calendar date for the due date
		Calendar dueDateCal;
		// All-day dates are read as a day in GMT so that a midnight-GMT value is not shifted to
		// the previous or next day by the local zone.
		if (dueDate.isAllDay())
			// if all-day, the day is taken in GMT
			dueDateCal = DateFormats.getGregorianCalendarForDayInGMT(dueDate.getDate());
		else
			// otherwise, neither gains nor loses data
			dueDateCal = DateFormats.getGregorianCalendarForDay(dueDate.getDate());


		// get the start of the grouping date
		Calendar dueGroupingCal = DateFormats.getGregorianCalendarForDay(todaysDate);

		// advance the grouping boundary step by step; the first boundary before which the due date falls decides
		if (dueDateCal.before(dueGroupingCal))
			return DueStatus.DuePast;
		// advance the date
		dueGroupingCal.add(Calendar.DAY_OF_YEAR, 1);
		// Each boundary is exclusive, so a due date falling on a boundary moves to the next band.
		// Today is the half-open range from today's start to tomorrow's start.
		if (dueDateCal.before(dueGroupingCal))
			return DueStatus.DueToday;
		dueGroupingCal.add(Calendar.DAY_OF_YEAR, 1);
		if (dueDateCal.before(dueGroupingCal))
			return DueStatus.DueTomorrow;
		// The boundary moves from day +2 to day +8, so DueNext7Days covers days 2 through 7 after
		// today.
		dueGroupingCal.add(Calendar.DAY_OF_YEAR, 6);
		if (dueDateCal.before(dueGroupingCal))
			return DueStatus.DueNext7Days;
		// The boundary moves from day +8 to day +31, so DueNext30Days covers days 8 through 30 and
		// anything later is DueFuture.
		dueGroupingCal.add(Calendar.DAY_OF_YEAR, 23);
		if (dueDateCal.before(dueGroupingCal))
			return DueStatus.DueNext30Days;
		return DueStatus.DueFuture;
	}

	/**
	 * for the provided entry, does it have a label applied to it that can be construed
	 * as an "open" status? or a "closed" status?
	 */
	public static final CompletionStatus getLabeledStatus(Entry entry)
	{
		Project entryProject = entry.getTractionId().getProject();
		LabelIterator labels = entry.getTitleItem().getLabels().getAll();
		boolean hasEntryProjTodo = false;
		boolean hasEntryProjDone = false;
		while (labels.hasNext())
		{
			Label curLabel = labels.nextLabel();
			switch (curLabel.getStatus())
			{
				// Labels whose status is anything other than these three values are skipped
				// entirely.
				case CURRENT:
				case ADDED:
				case ADDED_PRESENT:
					LabelName currentLabelName = curLabel.getLabelName();
					if (entryProject.equals(currentLabelName.getProject()))
					{
						String shortName = currentLabelName.getShortName();
						if ("todo".equalsIgnoreCase(shortName) || "to do".equalsIgnoreCase(shortName))
							// todo label
							hasEntryProjTodo = true;
						else if ("done".equalsIgnoreCase(shortName))
							// done label
							hasEntryProjDone = true;
					}
					break;
			}
		}
		return CompletionStatus.fromEntryProjTodoDoneStatus(hasEntryProjTodo, hasEntryProjDone);
	}
}
