/*
 * Shared base for schedule editors: processSchedule turns a submitted time in milliseconds after
 * midnight plus checked day boxes into a SimpleSchedule saved in the setting's properties, and
 * modifyScope loads the stored schedule back into scope variables for the form together with a
 * time zone name. Subclasses call processSchedule from their own process methods after handling
 * their other fields.
 */
package com.bralatix.emailalert.settings;

import com.bralatix.emailalert.schedule.Schedule;
import com.bralatix.emailalert.schedule.SimpleSchedule;
import com.bralatix.emailalert.sdl.tag.AdminScheduleDays;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.tag.SettingContainerTag;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public abstract class ScheduleSettingEditor extends AbstractSettingEditor
{
  private static final String VAR_MS              = "msSinceMidnight";
  private static final String VAR_DAYS_MAP        = "days";
  private static final String VAR_DISPLAY_TIME_ZONE = "timeZoneName";

  public ScheduleSettingEditor(final SettingContainer container, final Setting setting)
  {
    super(container, setting);
  }

  protected final boolean processSchedule(final GetProperty form, final GetPutProperty fp)
  {
    final int msSinceMidnight = SimpleProperties.loadInt(form, "time_ms", Integer.MIN_VALUE);
    
    // Integer.MIN_VALUE marks a missing or unreadable time_ms field, so nothing is saved and the
    // call still reports success.
    if (msSinceMidnight == Integer.MIN_VALUE)
    {
      // nothing to save - invalid
      return true;
    }
    
    final List<Integer> days = new ArrayList<>();
    {
      Iterator<Integer> allDaysIter = AdminScheduleDays.getDayIterator();
      
      // Each known day code is looked up as a boolean in the form's "day" namespace, keyed by the
      // code as a string, and ticked days are kept in iterator order.
      final GetProperty usSelectedDays = form.getNamespace("day");

      while (allDaysIter.hasNext())
      {
        final Integer dayCode = allDaysIter.next();
        if (SimpleProperties.loadBoolean(usSelectedDays, dayCode.toString()))
        {
          days.add(dayCode);
        }
      }
    }
    
    
    // The schedule is saved before the range checks, so an out-of-range time is still stored while
    // the method returns false with mainErrorMessage set.
    SimpleSchedule
      .createInstance(msSinceMidnight, days)
      .saveInstance(fp);
    
    if (msSinceMidnight < 0)
    {
      mainErrorMessage = "Milliseconds after midnight must be positive (was " + msSinceMidnight + ").";
      return false;
    }
    else if (msSinceMidnight >= 86400000)
    {
      mainErrorMessage = "Milliseconds after midnight must be less than 86400000 (was " + msSinceMidnight + ").";
      return false;
    }

    return true;
  }

  /**
   * Returns null when loadInstance finds no stored schedule.
   */
  private final Schedule getCurrentSchedule(GetProperty fp)
  {
    final Schedule schedule = new SimpleSchedule();

    if (schedule.loadInstance(fp))
    {
      return schedule;
    }
    return null;
  }

  @Override
  public boolean modifyScope(final Scope s, final GetProperty initParams)
  {
    if (!super.modifyScope(s, initParams))
    {
      return false;
    }

    // The first time we are here we will want to set defaults for if the user opens and
    // nothing else.
    final Schedule currentSchedule = getCurrentSchedule(initParams);

    if (currentSchedule == null)
    {
      // Default to 6am
      final int initialSetTimeMsAfterMidnight = 21600000;

      s.setVariable(VAR_MS, initialSetTimeMsAfterMidnight);
      s.setVariable(VAR_DAYS_MAP, Collections.emptyMap());
    }
    else
    {
      // A stored time is passed as a string, while the default above is an Integer.
      s.setVariable(VAR_MS, String.valueOf(currentSchedule.getMsSinceMidnight()));

      final List<Integer> days = currentSchedule.getCalendarDays();

      // Every known day gets an entry keyed by its code string, matching the form's day field
      // names, with true only for days in the saved schedule.
      final Map<String, Boolean> daysMap = new HashMap<String, Boolean>();

      Iterator<Integer> allDaysIter = AdminScheduleDays.getDayIterator();

      while (allDaysIter.hasNext())
      {
        final Integer dayCode = allDaysIter.next();
        daysMap.put(dayCode.toString(), Boolean.valueOf(days.contains(dayCode)));
      }

      s.setVariable(VAR_DAYS_MAP, daysMap);
    }
    
    User containerUser = SettingContainerTag.getCurrentContainerProcessor(s)
        .getContainer().getUser();

    TimeZone displayTimeZone;
    
    // Without a container user, the JVM default time zone is shown instead of a preference.
    if (containerUser == null)
    {
      // No user for this container, so fall back to the JVM default time zone
      displayTimeZone = TimeZone.getDefault();
    }
    else
    {
      displayTimeZone = containerUser
          .getUserPreferences(s.getContext())
          .getTimeZone();
    }

    // Only the zone's display name reaches the scope, not the zone itself.
    s.setVariable(VAR_DISPLAY_TIME_ZONE, displayTimeZone.getDisplayName());
    
    return true;
  }
}
