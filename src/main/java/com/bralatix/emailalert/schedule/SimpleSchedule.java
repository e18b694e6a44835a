/*
 * Holds a time of day in milliseconds and a list of Calendar day-of-week numbers, and persists
 * them as the "ms" and "days" properties of a namespace. loadInstance replaces both only when the
 * stored time lies in [0, 86400000). Otherwise it leaves the instance unchanged and returns false.
 * toDisplayString renders the time, then short day names in the default locale, then optionally
 * the zone name.
 */
package com.bralatix.emailalert.schedule;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public final class SimpleSchedule implements Schedule {
  public static final String PROP_NAME_MS = "ms";
  public static final String PROP_NAME_DAYS = "days";

  public static final SimpleSchedule createInstance(int msSinceMidnight, Collection<Integer> days) {
    return new SimpleSchedule(msSinceMidnight, days);
  }

  /**
   * @return short time format.
   */
  private static final DateFormat getTimeFormat() {
    return DateFormats.getTimeInstance(DateFormat.SHORT);
  }

  /**
   * Uses the current default locale.
   * @return day-of-week format.
   */
  private static final DateFormat getDayFormat() {
    return new SimpleDateFormat("E");
  }

  private volatile int msSinceMidnight;
  /**
   * Values are Calendar DAY_OF_WEEK numbers, in the order they were given. They are not sorted,
   * and duplicates are kept.
   */
  private final List<Integer> days = new ArrayList<Integer>();

  public SimpleSchedule() {}

  private SimpleSchedule(int msSinceMidnight, Collection<Integer> days) {
    this.msSinceMidnight = msSinceMidnight;
    this.days.addAll(days);
  }

  public final int getMsSinceMidnight() {
    return this.msSinceMidnight;
  }

  public final List<Integer> getCalendarDays() {
    // A copy is returned, so changes by callers do not reach this schedule.
    return new ArrayList<Integer>(this.days);
  }

  public final boolean loadInstance(GetProperty namespace) {
    // MIN_VALUE as the default makes a missing time fail the range check below.
    final int ms = SimpleProperties.loadInt(namespace, PROP_NAME_MS, Integer.MIN_VALUE);
    // Accept only times within one day.
    if (ms >= 0 && ms < 86400000) {
      msSinceMidnight = ms;
      // The list is cleared first, so loaded days replace the old ones instead of being appended.
      this.days.clear();
      // A missing days property gives an empty string, so the schedule ends up with no days.
      final String daysStr = SimpleProperties.loadString(namespace, PROP_NAME_DAYS, "");
      NativeTypeConversion.stringToList(daysStr, this.days, false,
          NativeTypeConversion.STRING2INTEGER, ",");
      return true;
    }
    return false;
  }

  public final boolean hasAtLeastOneDay() {
    if (this.days.isEmpty()) {
      return false;
    }
    else {
      return true;
    }
  }

  public final void saveInstance(GetPutProperty namespace) {
    SimpleProperties.saveInt(namespace, PROP_NAME_MS, msSinceMidnight);
    SimpleProperties.saveList(namespace, PROP_NAME_DAYS, days, 1);
  }

  public final String toDisplayString(TimeZone timezone) {
    StringBuilder ret = new StringBuilder();
    // Construct time of day
    final Calendar dayTime = DateFormats.getGregorianCalendarForDay(new Date());
    // The display starts from the start of today and adds the offset. For example, 30,600,000 ms
    // is shown as 8:30 AM in a US locale.
    dayTime.add(Calendar.MILLISECOND, msSinceMidnight);
    ret.append(getTimeFormat().format(dayTime.getTime()));

    ret.append(" ");

    // Construct day(s) of week
    if (this.days.isEmpty()) {
      ret.append("(no days selected)");
    }
    else {
      final DateFormat dayFormat = getDayFormat();
      final Calendar day = DateFormats.getGregorianCalendarForDay(new Date());
      Iterator<Integer> daysIter = this.days.iterator();
      if (daysIter.hasNext()) {
        // Each code moves the calendar to that weekday within the current week. Names are joined
        // with ", " in list order.
        day.set(Calendar.DAY_OF_WEEK, daysIter.next());
        ret.append(dayFormat.format(day.getTime()));
        while (daysIter.hasNext()) {
          day.set(Calendar.DAY_OF_WEEK, daysIter.next());
          ret.append(", ");
          ret.append(dayFormat.format(day.getTime()));
        }
      }
    }
    // toString passes null here, so its output leaves out any zone name.
    if (timezone != null) {
      ret.append(", ");
      ret.append(timezone.getDisplayName());
    }
    return ret.toString();
  }

  public final String toString() {
    return toDisplayString(null);
  }
}
