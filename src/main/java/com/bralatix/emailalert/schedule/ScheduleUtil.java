/*
 * Turns email-alert schedules into once-per-day entries in the schedule manager and, when those
 * fire, queues view-request tasks on the blocking task processor. Per-user entries are keyed by
 * alert name plus user id and use the user's time zone. Default entries are keyed by alert name
 * plus "-default" and use the server's default zone. A user firing queues the alert's "send" view
 * with an sdate/edate range that ends at the scheduled fire time. A default firing queues
 * "enqueue_defaults" as the super user with only an edate. recordSent saves the end date that sent
 * alert covered, and the next send's sdate is derived from that value.
 */
package com.bralatix.emailalert.schedule;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.UrlUtil;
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

public final class ScheduleUtil {
  /**
   * Property name, inside the alert's namespace of user properties, under which recordSent writes
   * and getLastSentEdate reads the last covered end date.
   */
  private static final String USER_PROP_NAME_LAST_ALERT_END_DATE = "last_edate";

  /**
   * @Immutable
   */
  private static final class UserHandler implements ScheduleHandler {
    private final EmailAlert alert;
    /**
     * Only the id is kept, so each firing fetches the user again through Engine.atoms.
     */
    private final int userId;

    private UserHandler(EmailAlert alert, User_ user) {
      this.alert = alert;
      userId = user.getId();
    }

    public final void onSchedule(ScheduleEvent event) {
      // The scheduled fire time, not the moment the handler runs, becomes the end of the alert's
      // range.
      ScheduleUtil.enqueueForUser(alert, Engine.atoms.getUser(userId),
          event.getScheduledFireTime());
    }
  }

  /**
   * @Immutable
   */
  private static final class DefaultScheduleHandler implements ScheduleHandler {
    private final EmailAlert alert;

    private DefaultScheduleHandler(EmailAlert alert) {
      this.alert = alert;
    }

    public final void onSchedule(ScheduleEvent event) {
      // Enqueue default for this alert.
      ScheduleUtil.enqueueDefaults(alert, event.getScheduledFireTime());
    }
  }

  private static final void enqueueDefaults(EmailAlert alert, Date scheduledEdate) {
    TaskProcessor.blocking().enqueue(getEnqueueDefaultsTask(alert, scheduledEdate));
  }

  private static final Taskable getEmailAlertSendTask(EmailAlert alert, User_ user,
      Date scheduledEdate) {
    // The task requests the view named by the alert name namespaced with "send", on behalf of the
    // recipient user.
    ViewBasedTask task = ViewBasedTask.createViewRequestTask(
        SimplePropertyNameMapper.ns(alert.getName(), "send"), user);
    task.setParameters(getEmailAlertSendTaskDateRangeParameters(alert, user, scheduledEdate));
    return task;
  }

  private static final Taskable getEnqueueDefaultsTask(EmailAlert alert, Date scheduledEdate) {
    // The defaults task runs as the super user, since it is not tied to any one recipient.
    ViewBasedTask task = ViewBasedTask.createViewRequestTask(
        SimplePropertyNameMapper.ns(alert.getName(), "enqueue_defaults"),
        Engine.atoms.getSuperUser());
    task.setParameters(getEnqueueDefaultsTaskDateRangeParameters(scheduledEdate));
    return task;
  }

  private static final String getEmailAlertSendTaskDateRangeParameters(EmailAlert alert, User_ user,
      Date scheduledEdate) {
    // The range runs from the derived start to the fire time, and both are formatted in the
    // recipient's time zone.
    return getDateRangeParameters(getScheduledSdate(alert, user, scheduledEdate), scheduledEdate,
        user.getUserDataInterpreter().getTimeZone());
  }

  private static final String getEnqueueDefaultsTaskDateRangeParameters(Date scheduledEdate) {
    // Defaults get no start date, only an edate, formatted in the server's default zone.
    return getDateRangeParameters(null, scheduledEdate, TimeZone.getDefault());
  }

  public static final String getDateRangeParameters(Date scheduledSdate, Date scheduledEdate,
      TimeZone timezone) {
    // Output is "sdate=X&edate=Y", or just "edate=Y" when no start is given, with each date
    // URL-encoded after formatting in the given zone.
    final DateFormat df = getUrlDateTimeFormat(timezone);

	final StringBuilder ret = new StringBuilder();

	// Add sdate if needed
	if (scheduledSdate != null) {
		ret.append("sdate");
		ret.append("=");
		ret.append(UrlUtil.getUrlEncoding(df.format(scheduledSdate)));
		ret.append("&");
	}

	// Add required edate
	ret.append("edate");
	ret.append("=");
	ret.append(UrlUtil.getUrlEncoding(df.format(scheduledEdate)));

	return ret.toString();
  }

  public static final DateFormat getUrlDateTimeFormat(TimeZone zone) {
	final DateFormat format = DateFormats.getUrlDateTimeFormat();
	format.setTimeZone(zone);
	return format;
  }

  private static final Date getScheduledSdate(EmailAlert alert, User_ user, Date scheduledEdate) {
    return getScheduledSdate(getLastSentEdate(alert, user), scheduledEdate,
        user.getUserDataInterpreter().getTimeZone());
  }

  private static final Date getLastSentEdate(EmailAlert alert, User_ user) {
    // A user with nothing stored gets null here, which makes the start date fall back to one day
    // before the end.
    return SimpleProperties.loadDate(user.getUserDataInterpreter().getPropertiesNoDefaults()
        .getNamespace(alert.getName()), USER_PROP_NAME_LAST_ALERT_END_DATE, null);
  }

  /**
   * Arithmetic is done on calendars in the user's zone. Example: the end is Friday 08:00 and
   * nothing was sent before, so the start is Thursday 08:00. If the last send ended Wednesday
   * 08:00, that is later than the previous Friday 08:00 cutoff, so Wednesday is used. If it ended
   * three weeks ago, the cutoff of the previous Friday 08:00 is used instead.
   */
  public static final Date getScheduledSdate(Date lastSentEdate, Date currentEdate, TimeZone timezone) {
    final Calendar currentEdateCal = DateFormats.getGregorianCalendar(timezone, currentEdate);
    if (lastSentEdate == null) {
      currentEdateCal.add(Calendar.DAY_OF_YEAR, -1);
      return currentEdateCal.getTime();
    }
    final Calendar lastSentEdateCal = DateFormats.getGregorianCalendar(timezone, lastSentEdate);
    // Limit the range to at most one week.
    currentEdateCal.add(Calendar.WEEK_OF_YEAR, -1);
    // A last end date that equals the cutoff, or is later, is returned as is.
    if (lastSentEdateCal.before(currentEdateCal)) {
      return currentEdateCal.getTime();
    }
    else {
      return lastSentEdateCal.getTime();
    }
  }

  private static final void setSchedule(String scheduleId, Schedule schedule, TimeZone timeZone,
      ScheduleHandler handler) {
    // Passing a null schedule deletes any entry under this id rather than storing an empty one.
    if (schedule == null) {
      scheduleManager().removeSchedule(scheduleId);
    }
    else {
      // The time of day is reduced to whole minutes, and the day codes are converted for the
      // scheduler.
      final OncePerDaySchedule definition = new OncePerDaySchedule(
          ms2minutes(schedule.getMsSinceMidnight()),
          timeZone,
          OncePerDaySchedule.calendarDayCodes2Days(schedule.getCalendarDays()));
      scheduleManager().setSchedule(scheduleId, definition, handler, null);
    }
  }

  private static final String getScheduleId(EmailAlert alert, User_ user) {
    // For example, alert "weekly" and user 42 give "weekly-42".
    return alert.getName() + "-" + user.getId();
  }

  private static final String getDefaultScheduleId(EmailAlert alert) {
    // For example, alert "weekly" gives "weekly-default", so each alert has at most one default
    // entry.
    return alert.getName() + "-default";
  }

  private static final ScheduleManager scheduleManager() {
    return ScheduleManagerImpl.get();
  }

  private static final int ms2minutes(int ms) {
    // Integer division drops leftover seconds: 90,500 ms becomes 1 minute.
    return ms / (60 * 1000);
  }

  public static final void updateUserSchedule(EmailAlert alert, User_ user, Schedule schedule) {
    // The user's own zone is used, so the alert fires at that wall-clock time for the user.
    final TimeZone timeZone = user.getUserDataInterpreter().getTimeZone();
    Debug.digest.println("Setting email alert [", alert.getName(), "] schedule for ", user, " to ",
        scheduleDebug(schedule, timeZone));
    // Using same schedule id for any given user means that calling this method
    // will overwrite existing schedules for that user, so a user has at most
    // one schedule per alert.
    setSchedule(getScheduleId(alert, user), schedule, timeZone, new UserHandler(alert, user));
  }

  public static final void updateDefaultSchedule(EmailAlert alert, Schedule schedule) {
    Debug.digest.println("Setting default email alert [", alert.getName(), "] to ",
        scheduleDebug(schedule, TimeZone.getDefault()));
    // Default schedules fire by the server's default zone and reuse one id per alert, so each call
    // replaces the previous default.
    setSchedule(getDefaultScheduleId(alert), schedule, TimeZone.getDefault(),
        new DefaultScheduleHandler(alert));
  }

  private static final String scheduleDebug(Schedule schedule, TimeZone timezone) {
    // This text is only used for the debug log line.
    if (schedule == null) {
      return "(none)";
    }
    else {
      return schedule.toDisplayString(timezone);
    }
  }

  public static final void recordSent(Context context, EmailAlert alert) {
    // The cast is needed for user() and getUserContext(), which are not reached through the plain
    // Context here.
    final Context_ ctx = (Context_) context;
    // The end of the current request's focus range is what gets stored as the last covered end
    // date.
    final Date alertEndDate = context.getDefaultJournalRequest().getFocusRange().getEndDate();
    try {
      final PropStore userProps = ctx.user().getUserDataInterpreter()
          .getPropStoreForReadWrite(ctx.getUserContext());
      SimpleProperties.saveDate(userProps.getNamespace(alert.getName()),
          USER_PROP_NAME_LAST_ALERT_END_DATE, alertEndDate);
      // Changes are committed under an admin record.
      final int result = userProps.commitChanges(context.getSdkFactory().createAdminRecord());
      // A result of 1 means the commit failed.
      if (result == 1) {
        throw new TractionRuntimeException("PropStore commit failed.");
      }
    }
    catch (final Exception e) {
      Debug.logError(e, "FAILED to save last email alert end date " + alertEndDate);
    }
  }

  public static final void enqueueForUser(EmailAlert alert, User_ user, Date scheduledEdate) {
    // The end date is logged in the cookie date format, in the user's zone.
    Debug.digest.println("Enqueueing email alert [", alert.getName(), "] for ", user, " ending at ",
    	DateFormats.getCookieDateFormat(user.getUserDataInterpreter().getTimeZone())
    		.format(scheduledEdate));
    TaskProcessor.blocking().enqueue(getEmailAlertSendTask(alert, user, scheduledEdate));
  }

  private ScheduleUtil() { /* prohibit instantiation */
  }
}
