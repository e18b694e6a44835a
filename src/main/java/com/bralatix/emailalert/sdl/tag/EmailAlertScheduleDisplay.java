/*
 * Prints the current alert's schedule as text, or "None" when no schedule is found. If the scope
 * holds no alert, it logs a missing-object warning and prints nothing. Named accounts see their
 * own schedule in their own time zone. Every other user sees the alert's default schedule in the
 * journal's default time zone.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.emailalert.schedule.Schedule;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;
import java.util.TimeZone;

public final class EmailAlertScheduleDisplay extends com.bralatix.sdk.sdl.Tag
{

  public EmailAlertScheduleDisplay(final Configuration config)
  {
    super(config);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) throws java.io.IOException
  {
    final EmailAlert alert = scope.getCurrent(EmailAlert.class);
    if (alert == null) logMissingObjectWarning(scope, EmailAlert.class);
    else
    {
      final Context context = scope.getContext();
      User u = scope.getCurrentUser();

      final Schedule sched;
      final TimeZone zone;

      // The schedule and the zone come from the same source, personal or journal-wide, so times
      // display in the zone that matches the schedule shown.
      if (u.isNamedAccount())
      {
        sched = EmailAlertUtil.getUserSchedule(alert, context, u);
        zone = u.getUserPreferences(context).getTimeZone();
      }
      else
      {
        sched = EmailAlertUtil.getDefaultSchedule(alert, context);
        zone = context.getJournal().getJournalProperties().getDefaultUserPreferences(context).getTimeZone();
      }

      // The zone is passed so the schedule renders in the viewer's time zone.
      if (sched == null) out.print("None");
      else out.print(sched.toDisplayString(zone));
    }
  }

}
