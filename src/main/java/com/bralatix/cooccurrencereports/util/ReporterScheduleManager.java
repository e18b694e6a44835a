/*
 * Keeps the next run time of the automated co-occurrence reporter in the journal property store.
 * isTimeToSend reads the stored time, or computes and stores a new one when none exists or when
 * the requested day/time differs from the spec that time came from, and then answers whether now
 * is past it. scheduleNextReportTime computes a fresh time from now and stores it. Both paths use
 * getNewScheduledDateTime to find the next matching weekday and minute after the current minute.
 * Both also use saveNewSchedule, which records the time together with its source spec and commits.
 */
package com.bralatix.cooccurrencereports.util;

import com.bralatix.cooccurrencereports.settings.DayAndTime;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

public final class ReporterScheduleManager
{
	/**
	 * Key of the user's requested slot text in DayAndTime form, read with "SAT 00:00" as the
	 * default.
	 */
	public static final String DB_PROP_NAME_COOCCURRENCEREPORTS_DAY_AND_TIME =
		"cooccurrencereports_day_and_time";
	/**
	 * Key of the stored next run time, read as a long with -1 meaning none has been saved.
	 */
	public static final String DB_PROP_NAME_COOCCURRENCEREPORTS_REPORTER_SCHEDULED_TIME_NEXT =
		"cooccurrencereports_reporter_scheduled_time_next";
	/**
	 * Key of the slot text the stored next time was computed from; comparing it with the requested
	 * slot detects a changed setting.
	 */
	public static final String DB_PROP_NAME_COOCCURRENCEREPORTS_REPORTER_SCHEDULED_TIME_REQUESTED_DAY_AND_TIME =
		"cooccurrencereports_reporter_scheduled_time_requested_daytime";
	
	
	private ReporterScheduleManager()
	{
		// closed
	}

	/**
	 * Uses a strict after, so a run is due only once the current time passes the scheduled
	 * instant; the lookup may also save a new schedule as a side effect.
	 */
	public static final boolean isTimeToSend(Context context)
	{
		Date nextScheduled = getNextHardenedScheduledDate(context);
		// if it IS past now, it's time to send.
		if (context.getTodaysDate().after(nextScheduled))
		{
			return true;
		}

		return false;
	}

	/**
	 * Computes from now and ignores any stored time; if the requested spec does not parse,
	 * DayAndTime.Data.parse throws out of this call.
	 */
	public static final void scheduleNextReportTime(Context context)
	{
		PropStore store = ServerAdmin.getJournalInfo().getJournalDataInterpreter()
			.getPropStoreForReadWrite(((Context_) context).getUserContext());
		String requestedScheduleSpec =
			SimpleProperties.loadString(store, DB_PROP_NAME_COOCCURRENCEREPORTS_DAY_AND_TIME, "SAT 00:00");
		Date nextScheduledDate =
			getNewScheduledDateTime(
			    context.getTodaysDate(), requestedScheduleSpec)
			.getTime();
		saveNewSchedule(context, store, nextScheduledDate, requestedScheduleSpec);
	}

	/**
	 * Returns the first instant on the requested weekday, at the requested hour and minute, that
	 * is later than the current minute. With now at Wed 10:30:45, spec "WED 11:00" gives today at
	 * 11:00. Spec "WED 10:30" equals the truncated bound, so the result moves to the following
	 * Wednesday. Spec "FRI 09:00" steps two days to Friday.
	 */
	private static final Calendar getNewScheduledDateTime(Date noEarlierThanThis,
	                                                      String requestedScheduleSpec)
	{
		DayAndTime.Data requestedSchedule = DayAndTime.Data.parse(requestedScheduleSpec);
		Calendar cNoEarlierThanThis = DateFormats.getGregorianCalendar();
		cNoEarlierThanThis.setTime(noEarlierThanThis);
		// Seconds and milliseconds are cleared on both the bound and the candidate, so a slot at
		// the current minute does not count as still ahead.
		cNoEarlierThanThis.set(Calendar.SECOND, 0);
		cNoEarlierThanThis.set(Calendar.MILLISECOND, 0);
		Calendar cNewScheduledDateTime = DateFormats.getGregorianCalendar();
		cNewScheduledDateTime.setTime(noEarlierThanThis);
		cNewScheduledDateTime.set(Calendar.HOUR_OF_DAY,
		                          requestedSchedule.get24HourClockHour());
		cNewScheduledDateTime.set(Calendar.MINUTE,
		                          requestedSchedule.getMinute());
		cNewScheduledDateTime.set(Calendar.SECOND, 0);
		cNewScheduledDateTime.set(Calendar.MILLISECOND, 0);
		int requestedDayOfWeek = requestedSchedule.getCalendarDayOfWeekCode();
		if ((cNewScheduledDateTime.get(Calendar.DAY_OF_WEEK) == requestedDayOfWeek)
		    &&
		    cNoEarlierThanThis.before(cNewScheduledDateTime))
		{
			return cNewScheduledDateTime;
		}
		// otherwise move forward to the next requested day of the week.
		cNewScheduledDateTime.add(Calendar.DAY_OF_WEEK, 1);
		while (cNewScheduledDateTime.get(Calendar.DAY_OF_WEEK) != requestedDayOfWeek)
		{
			cNewScheduledDateTime.add(Calendar.DAY_OF_WEEK, 1);
		}
		return cNewScheduledDateTime;
	}

	/**
	 * Creates a new formatter on each call, so no SimpleDateFormat instance is shared between
	 * callers.
	 */
	private static final DateFormat debugDateFormat()
	{
		return new SimpleDateFormat("E dd MMM yyyy @ HH:mm");
	}

	/**
	 * When no time is saved (-1), or the requested spec differs from the saved one, a fresh time
	 * is computed from now and saved; otherwise the saved time is reused and only logged.
	 */
	private static final Date getNextHardenedScheduledDate(Context context)
	{
		PropStore store = ServerAdmin.getJournalInfo().getJournalDataInterpreter()
			.getPropStoreForReadWrite(((Context_) context).getUserContext());
		long scheduledDateL = SimpleProperties.loadLong(store, DB_PROP_NAME_COOCCURRENCEREPORTS_REPORTER_SCHEDULED_TIME_NEXT, -1L);
		String requestedScheduleSpec =
			SimpleProperties.loadString(store, DB_PROP_NAME_COOCCURRENCEREPORTS_DAY_AND_TIME, "SAT 00:00");
		String scheduledSpec =
			SimpleProperties.loadString(store, DB_PROP_NAME_COOCCURRENCEREPORTS_REPORTER_SCHEDULED_TIME_REQUESTED_DAY_AND_TIME, "SAT 00:00");
		
		boolean useNew;
		Date scheduledDate;
		if (scheduledDateL==-1)
		{
			// either the first time it has been checked, or it was never saved (no scheduled time for next iteration).
			useNew = true;
			scheduledDate = getNewScheduledDateTime(context.getTodaysDate(), requestedScheduleSpec).getTime();
		}
		else
		{
			// definitely not the first time.
			// first, check to make sure we aren't out of date with what the user has already requested.
			if (!requestedScheduleSpec.equals(scheduledSpec))
			{
				// USER HAS CHANGED REQUESTED DAY/TIME.  So, recalculate.
				useNew = true;
				scheduledDate = getNewScheduledDateTime(context.getTodaysDate(), requestedScheduleSpec).getTime();
			}
			else
			{
				// started previously, and has not been modified.
				useNew = false;
				scheduledDate = new Date(scheduledDateL);
			}
		}
		if (useNew)
		{
			saveNewSchedule(context, store, scheduledDate, requestedScheduleSpec);
		}
		else
		{
			Debug.daemon.println(
			        "[co-occurrence reporter] Using existing scheduled date/time for next automated reporting cycle ",
			        debugDateFormat().format(scheduledDate), ".");
		}
		return scheduledDate;
	}

	/**
	 * Writes the time and its source spec together, so the next lookup sees matching specs and
	 * reuses this time; nothing persists until commitChanges runs.
	 */
	private static final void saveNewSchedule(Context context, PropStore store, Date scheduledDate, String requestedScheduleSpec)
	{
		Debug.daemon.println(
		        "[co-occurrence reporter] Scheduling date/time for next automated reporting cycle ",
		        debugDateFormat().format(scheduledDate), ".");
		SimpleProperties.saveDate(store, DB_PROP_NAME_COOCCURRENCEREPORTS_REPORTER_SCHEDULED_TIME_NEXT, scheduledDate);
		SimpleProperties.saveString(store, DB_PROP_NAME_COOCCURRENCEREPORTS_REPORTER_SCHEDULED_TIME_REQUESTED_DAY_AND_TIME, requestedScheduleSpec);

		store.commitChanges(context.getSdkFactory().createAdminRecord());
	}

}
