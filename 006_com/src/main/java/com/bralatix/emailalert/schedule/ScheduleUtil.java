package com.bralatix.emailalert.schedule;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.scheduler.OncePerDaySchedule;
import core.traction.scheduler.ScheduleEvent;
import core.traction.scheduler.ScheduleHandler;
import core.traction.scheduler.ScheduleManager;
import core.traction.scheduler.ScheduleManagerImpl;
import core.traction.util.task.TaskProcessor;
import core.traction.util.task.Taskable;
import core.traction.util.task.ViewBasedTask;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tsi.sdk.Context_;

/**
 * Manipulates email alert schedules.
 */
public final class ScheduleUtil {
	
	/**
	 * A schedule handler for a user's schedule.
	 */
	private static final class UserHandler implements ScheduleHandler {
		
		/**
		 * The user is held by id and looked up again at fire time, so each firing sees the current
		 * user state.
		 */
		private final EmailAlert alert;
		
		private final int userId;
		
		/**
		 * Creates the handler for the given user and alert.
		 */
		private UserHandler(final EmailAlert alert, final User_ user) {
			this.alert = alert;
			this.userId = user.getId();
		}
		
		/**
		 * Sends the email alert for this user.
		 */
		@Override
		public final void onSchedule(final ScheduleEvent event) {
			// Reloaded here rather than kept from construction.
			final User_ user = Engine.atoms.getUser(userId);
			enqueueForUser(alert, user, event.getScheduledFireTime());
		}
	}
	
	/**
	 * A schedule handler for the default schedule.
	 */
	private static final class DefaultScheduleHandler implements ScheduleHandler {
		
		private final EmailAlert alert;
		
		private DefaultScheduleHandler (final EmailAlert alert) {
			this.alert = alert;
		}
		
		/**
		 * Enqueues default tasks.
		 */
		@Override
		public final void onSchedule(final ScheduleEvent event) {
			enqueueDefaults(alert, event.getScheduledFireTime());
		}
	}

	/**
	 * Enqueues a task to process for any eligible users.
	 */
	private static final void enqueueDefaults(final EmailAlert alert, final Date scheduledEdate) {
		// The defaults task runs as the super user and is given only an edate; sdate is omitted.
		final Taskable task = getEnqueueDefaultsTask(alert, scheduledEdate);
		TaskProcessor.blocking().enqueue(task);
	}
	
	/**
	 * The prop name used to record the last end date for this alert.
	 */
	private static final String USER_PROP_NAME_LAST_ALERT_END_DATE = "last_edate";
	
	/**
	 * Returns a task to send an alert to a user.
	 */
	private static final Taskable getEmailAlertSendTask(final EmailAlert alert, final User_ user, 
														final Date scheduledEdate) {
		// Task name is namespaced by alert, e.g. "send" under the alert's name.
		final String taskName = SimplePropertyNameMapper.ns(alert.getName(), "send");
		final ViewBasedTask task = ViewBasedTask.createViewRequestTask(taskName, user);
		task.setParameters(getEmailAlertSendTaskDateRangeParameters(alert, user, scheduledEdate));
		return task;
	}
	
	/**
	 * Returns a task, run as the super user, that enqueues the default alerts for the given end date.
	 */
	private static final Taskable getEnqueueDefaultsTask(final EmailAlert alert, final Date scheduledEdate) {
		final String taskName = SimplePropertyNameMapper.ns(alert.getName(), "enqueue_defaults");
		final ViewBasedTask task = ViewBasedTask.createViewRequestTask(taskName, Engine.atoms.getSuperUser());
		task.setParameters(getEnqueueDefaultsTaskDateRangeParameters(scheduledEdate));
		return task;
	}
	
	/**
	 * Returns the sdate and edate parameters to use for the email alert send request, 
	 * based on the last message sent by the user (if any) and the scheduled edate. 
	 */
	private static final String getEmailAlertSendTaskDateRangeParameters(final EmailAlert alert, final User_ user, 
																		final Date scheduledEdate) {
		// Start is derived from the last recorded end, clamped to at most one week back.
		final Date lastAlertEndDate = getScheduledSdate(alert, user, scheduledEdate);
		
		return getDateRangeParameters(lastAlertEndDate, scheduledEdate, user.getUserDataInterpreter().getTimeZone());
	}

	/**
	 * Returns the edate parameter to use for the admin email alert enqueue_defaults request.
	 */
	private static final String getEnqueueDefaultsTaskDateRangeParameters(final Date scheduledEdate) {
		// Server default zone, since this task is not tied to any user.
		return getDateRangeParameters(null, scheduledEdate, TimeZone.getDefault());
	}

	/**
	 * Returns the date range parameters for the given dates and timezone. If sdate is null, it is omitted.
	 */
	public static final String getDateRangeParameters(final Date scheduledSdate, final Date scheduledEdate, final TimeZone timezone) {
		final DateFormat urlDateTimeFormat = getUrlDateTimeFormat(timezone);
		final StringBuilder ret = new StringBuilder();
		// sdate is optional; when present it precedes edate and is joined with "&", giving
		// "sdate=...&edate=...".
		if (scheduledSdate != null) {
			ret.append("sdate").append("=")
			.append(FormUtil.encodeURL(urlDateTimeFormat.format(scheduledSdate)));
			ret.append("&");
		}
		ret.append("edate").append("=")
		.append(FormUtil.encodeURL(urlDateTimeFormat.format(scheduledEdate)));
		return ret.toString();
	}
	
	/**
	 * Returns the URL date and time format.
	 */
	public static final DateFormat getUrlDateTimeFormat(final TimeZone zone) {
		final DateFormat format = DateFormats.getUrlDateTimeFormat();
		// The zone is set on the returned format, so both dates are rendered in the caller's zone.
		format.setTimeZone(zone);
		return format;
	}
	
	/**
	 * Returns the start date to use for the given user's alert.
	 */
	private static final Date getScheduledSdate(final EmailAlert alert, final User_ user, final Date scheduledEdate) {
		return getScheduledSdate(getLastSentEdate(alert, user), scheduledEdate, 
				user.getUserDataInterpreter().getTimeZone());
	}
	
	/**
	 * Returns the last edate sent by this alert, if any, for this user.
	 */
	private static final Date getLastSentEdate(final EmailAlert alert, final User_ user) {
		// Read without defaults so a user who never received this alert yields null.
		return SimpleProperties.loadDate(user.getUserDataInterpreter().getPropertiesNoDefaults()
				.getNamespace(alert.getName()), USER_PROP_NAME_LAST_ALERT_END_DATE, null);
	}
	
	/**
	 * Returns the date to use as sdate in the given timezone.
	 * <p>
	 * This currently returns:
	 * <ul>
	 * <li> one day before currentEdate if lastSentEdate is null.
	 * <li> lastSentEdate if it is no earlier than one week before currentEdate.</li>
	 * <li> one week before currentEdate otherwise.
	 * </ul>
	 */
	public static final Date getScheduledSdate(final Date lastSentEdate, final Date currentEdate, 
											final TimeZone timezone) {
		// Calendar arithmetic in the user's zone keeps day and week steps aligned to local days
		// across DST changes.
		final Calendar currentEdateCal = DateFormats.getGregorianCalendar(timezone, currentEdate);
		if (lastSentEdate == null) {
			// First send covers the previous day, e.g. edate Tue 08:00 gives sdate Mon 08:00.
			currentEdateCal.add(Calendar.DAY_OF_YEAR, -1);
			return currentEdateCal.getTime();
		} else {
			final Calendar lastSentEdateCal = DateFormats.getGregorianCalendar(timezone, lastSentEdate);
			// After this the calendar holds the one-week floor; a last end older than it is
			// clamped up to it.
			currentEdateCal.add(Calendar.WEEK_OF_YEAR, -1);
			// A last end exactly on the floor is returned as is.
			if (lastSentEdateCal.before(currentEdateCal)) {
				return currentEdateCal.getTime();
			} else {
				return lastSentEdateCal.getTime();
			}
		}
	}

	/**
	 * Configures the given schedule, replacing any existing configuration for it.
	 */
	private static final void setSchedule(final String scheduleId, final Schedule schedule, final TimeZone timeZone, 
												final ScheduleHandler handler) {
		// A null schedule removes any existing entry under this id.
		if (schedule == null) {
			scheduleManager().removeSchedule(scheduleId);
		} else {
			// Only whole minutes survive; e.g. 30,500,000 ms becomes 508 minutes.
			final OncePerDaySchedule definition = new OncePerDaySchedule(ms2minutes(schedule.getMsSinceMidnight()), 
					timeZone, OncePerDaySchedule.calendarDayCodes2Days(schedule.getCalendarDays()));
			scheduleManager().setSchedule(scheduleId, definition, handler, null);
		}
	}
	
	/**
	 * Returns the schedule id for a given alert and user.
	 */
	private static final String getScheduleId(final EmailAlert alert, final User_ user) {
		// Ids differ per user, e.g. "alertname-42", and never collide with the "-default" id.
		return alert.getName() + "-" + user.getId();
	}

	/**
	 * Returns the schedule id for a given alert and the default schedule.
	 */
	private static final String getDefaultScheduleId(final EmailAlert alert) {
		return alert.getName() + "-default";
	}
	
	/**
	 * Returns the schedule manager.
	 */
	private static final ScheduleManager scheduleManager() {
		return ScheduleManagerImpl.get();
	}
	
	/**
	 * Returns the milliseconds to minutes.
	 */
	private static final int ms2minutes(final int ms) {
		// Integer division truncates any seconds remainder.
		return ms / (60 * 1000);
	}

	private ScheduleUtil() {
		// non-instantiable
	}
	
	/**
	 * Updates the schedule for an individual user.
	 */
	public static final void updateUserSchedule(final EmailAlert alert, final User_ user, final Schedule schedule) {
		final TimeZone timeZone = user.getUserDataInterpreter().getTimeZone();
		Debug.digest.println("Setting email alert [", alert.getName(), "] schedule for ", user, " to ",
				scheduleDebug(schedule, timeZone));
		final String scheduleId = getScheduleId(alert, user);
		setSchedule(scheduleId, schedule, timeZone, new UserHandler(alert, user));
	}
	
	/**
	 * Updates the default schedule for the given alert.
	 */
	public static final void updateDefaultSchedule(final EmailAlert alert, final Schedule schedule) {
		Debug.digest.println("Setting default email alert [", alert.getName(), "] to ", 
				scheduleDebug(schedule, TimeZone.getDefault()));
		String scheduleId = getDefaultScheduleId(alert);
		// Default schedules fire in the server's default zone.
		setSchedule(scheduleId, schedule, TimeZone.getDefault(), new DefaultScheduleHandler(alert));
	}
	
	private static final String scheduleDebug(final Schedule schedule, final TimeZone timezone) {
		return (schedule == null ? "(none)" : schedule.toDisplayString(timezone));
	}
	
	/**
	 * Records that the given alert was 'sent' - ie the digest was constructed,
	 * but not necessarily that the email was delivered.
	 */
	public static final void recordSent(final Context context, final EmailAlert alert) {
		Context_ ctx = (Context_)context;
		// The end of the request's focus range is what the next sdate will be computed from.
		final Date alertEndDate = context.getDefaultJournalRequest().getFocusRange().getEndDate();
		try {
			final PropStore userProps = ctx.user().getUserDataInterpreter().getPropStoreForReadWrite(ctx.getUserContext());
			SimpleProperties.saveDate(userProps.getNamespace(alert.getName()), USER_PROP_NAME_LAST_ALERT_END_DATE, alertEndDate);

			final int result = userProps.commitChanges(context.getSdkFactory().createAdminRecord());
			// A result of 1 is treated as a failed commit and routed to the catch below.
			if (result == 1) {
				throw new TractionRuntimeException("PropStore commit failed.");
			}
		} catch (final Exception e) {
			// Failures are only logged, so the next alert falls back to the one-day or one-week
			// start.
			Debug.logError(e, "FAILED to save last email alert end date " + alertEndDate);
		}
	}

	/**
	 * Enqueues a send request for the given user, using the scheduled edate.
	 */
	public static final void enqueueForUser(final EmailAlert alert, final User_ user, final Date scheduledEdate) {
		Debug.digest.println("Enqueueing email alert [", alert.getName(), "] for ", user, " ending at ", 
				DateFormats.getCookieDateFormat(user.getUserDataInterpreter().getTimeZone()).format(scheduledEdate));
		final Taskable task = getEmailAlertSendTask(alert, user, scheduledEdate);
		// Enqueued on the blocking processor rather than run inline in the schedule callback.
		TaskProcessor.blocking().enqueue(task);
	}
}
