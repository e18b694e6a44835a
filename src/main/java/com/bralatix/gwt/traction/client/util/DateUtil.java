package com.bralatix.gwt.traction.client.util;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.query.client.Function;
import com.google.gwt.query.client.GQuery;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.Date;

public class DateUtil
{
  /** Number of seconds in each measure of time. **/
  protected static final long SECS_IN_ONE_MINUTE = 60;
  protected static final long SECS_IN_ONE_HOUR = SECS_IN_ONE_MINUTE * 60;
  protected static final long SECS_IN_ONE_DAY = SECS_IN_ONE_HOUR * 24;

  /**
   * Delay in between time the method {@link #updateRelativeDates()} runs
   * in milliseconds. (30 sec)
   */
  protected static final int RELATIVE_DATE_UPDATE_INTERVAL_MS = 30000;

  /**
   * Start the {@link #updateRelativeDates()} to periodically run at the timer interval
   * {@link #RELATIVE_DATE_UPDATE_INTERVAL_MS}.
   */
  public static final void setupRelativeDateUpdater()
  {
    // Runs every 30 seconds for the life of the page; returning true keeps the command repeating,
    // and there is no way to stop it.
    Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand()
    {
      @Override
      public boolean execute()
      {
        updateRelativeDates();
        return true;
      }
    }, RELATIVE_DATE_UPDATE_INTERVAL_MS);
  }

  /**
   * Update the text of all spans that have the HTML5 attribute "data-relative-date".
   * It is expected the the value of the attribute "data-relative-date" is a number
   * representing the time since epoch in millisecond. The text of the span will
   * be update with the relative date in the "Facebook" style, for example
   * "just now" or "30 seconds ago".
   */
  private static final void updateRelativeDates()
  {
    // Sampled once so that every span updated in this pass uses the same reference time.
    final long relativeToTime = new Date().getTime();
    GQuery.$("span[data-relative-date]").each(new Function()
    {
      public void f(Element e)
      {
        long time = NativeTypeConversion.string2long(GwtUtil
            .getAttribute(e, "data-relative-date"), -1);
        // A missing or non-numeric attribute parses to -1 and the span is left alone.
        if (time != -1)
        {
          String text = getRelativeDate(time, relativeToTime);
          // Null, which means the date is beyond maxDaysAgo, leaves the existing text in place.
          if (text != null)
            e.setInnerText(text);
        }
      }
    });
  }

  /**
   * Returns a date string formatted in "Facebook" style, for example
   * "just now" or "30 seconds ago".
   *
   * @param dateTime
   *        time of the date to print, in millisecond since epoch
   * @param relativeToTime
   *        time of the the date sampled to reference to, in millisecond
   *        since epoch
   * @return the date in a string
   */
  public static final String getRelativeDate(long dateTime, long relativeToTime)
  {
    return getRelativeDate(dateTime, relativeToTime, Integer.MAX_VALUE);
  }

  /**
   * Same as {@link #getRelativeDate(long, long)} but allow the number of days
   * down to display in relative numbers to be specified by parameter. For the
   * rest there will be null.
   */
  private static final String getRelativeDate(long dateTime,
      long relativeToTime, int maxDaysAgo)
  {
    // Number of seconds difference between date and reference point
    long seconds = (relativeToTime - dateTime) / 1000;

    // Each branch relies on the one before it; for example 7200 s fails the hour test and gives
    // 7200 / 3600 = 2 hours.
    if (seconds == 0)
    {
      return i18n.core.dateformat_datemode_relative_just_now();
    }

    else if (seconds == 1)
    {
      return i18n.core.dateformat_datemode_relative_second();
    }

    else if (seconds < SECS_IN_ONE_MINUTE)
    {
      return i18nMsg.core.dateformat_datemode_relative_seconds(String
          .valueOf(seconds));
    }

    else if (seconds < SECS_IN_ONE_HOUR)
    {
      long minutes = seconds / SECS_IN_ONE_MINUTE;

      if (minutes == 1)
      {
        return i18n.core.dateformat_datemode_relative_minute();
      }
      else
      {
        return i18nMsg.core.dateformat_datemode_relative_minutes(String
            .valueOf(minutes));
      }
    }

    else if (seconds < SECS_IN_ONE_DAY)
    {
      long hours = seconds / SECS_IN_ONE_HOUR;

      if (hours == 1)
      {
        return i18n.core.dateformat_datemode_relative_hour();
      }
      else
      {
        return i18nMsg.core.dateformat_datemode_relative_hours(String
            .valueOf(hours));
      }
    }

    else if (seconds < maxDaysAgo * SECS_IN_ONE_DAY)
    {
      long days = seconds / SECS_IN_ONE_DAY;

      if (days == 1)
      {
        return i18n.core.dateformat_datemode_relative_day();
      }
      else
      {
        return i18nMsg.core.dateformat_datemode_relative_days(String
            .valueOf(days));
      }

    }
    else
    {
      return null;
    }
  }
}
