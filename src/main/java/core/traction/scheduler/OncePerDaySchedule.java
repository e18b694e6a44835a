/*
 * Describes a schedule either as a raw cron expression or as a time of day on chosen weekdays,
 * tied to a time zone, and turns it into a Quartz cron builder. When the cron string is set, it
 * wins over the time-and-days fields in both building and display.
 */
package core.traction.scheduler;

import com.bralatix.sdk.util.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

public class OncePerDaySchedule implements ScheduleDefinition {


  /**
   * Day values follow java.util.Calendar numbering, Sunday as 1 through Saturday as 7, which is
   * the numbering Quartz uses for days of the week.
   */
  public enum Day {
    SUNDAY ("SUN", 1),
    MONDAY ("MON", 2),
    TUESDAY ("TUE", 3),
    WEDNESDAY ("WED", 4),
    THURSDAY ("THU", 5),
    FRIDAY ("FRI", 6),
    SATURDAY ("SAT", 7);

    String cronDay;
    int val;

    Day (String cronDay, int val) {
      this.cronDay = cronDay;
      this.val = val;
    }

    public static final Day fromCalendarDayCode (int code) {
      switch (code) {
        case 1: return SUNDAY;
        case 2: return MONDAY;
        case 3: return TUESDAY;
        case 4: return WEDNESDAY;
        case 5: return THURSDAY;
        case 6: return FRIDAY;
        case 7: return SATURDAY;
        default: return null;
      }
    }


  }
  /**
   * Drops codes outside 1 to 7, and duplicates collapse in the set; for example [2, 4, 9, 2] gives
   * {MONDAY, WEDNESDAY}. Null input gives an empty set.
   */
  public static final EnumSet<Day> calendarDayCodes2Days (final Collection<Integer> calendarDayCodes) {
    List<Day> ret = new ArrayList<>();
    if (calendarDayCodes != null) {
      for (Integer code : calendarDayCodes) {
        Day fromCode = Day.fromCalendarDayCode(code);
        if (fromCode != null)
          ret.add(fromCode);
      }
    }
    // EnumSet.copyOf rejects an empty list, so the empty case is built separately.
    if (ret.isEmpty()) {
      return EnumSet.noneOf (Day.class);
    }
    return EnumSet.copyOf(ret);
  }


  private int minutesAfterMidnight;
  private TimeZone timezone;
  private EnumSet<Day> daysOfWeek;
  private String chronSchedule;


  public OncePerDaySchedule (int minutesAfterMidnightGMT, EnumSet<Day> daysOfWeek) {
    this (minutesAfterMidnightGMT, DateUtil.GMT, daysOfWeek);
  }


  public OncePerDaySchedule (int minutesAfterMidnight, TimeZone timezone, EnumSet<Day> daysOfWeek) {
    this.minutesAfterMidnight = minutesAfterMidnight;
    this.timezone = timezone;
    this.daysOfWeek = daysOfWeek;
  }


  /**
   * Leaves the days and minutes unset, since toScheduleBuilder and toString use only the cron
   * string once it is set.
   */
  public OncePerDaySchedule (String chronSchedule, TimeZone timezone) {
    this.chronSchedule = chronSchedule;
    this.timezone = timezone;
  }


  private int mins() {
    return minutesAfterMidnight % 60;
  }


  /**
   * Example: 570 minutes gives mins 30 and hours (570 - 30) / 60 = 9, so 9:30.
   */
  private int hours() {
    return (minutesAfterMidnight-mins())/60;
  }


  @Override
  public ScheduleBuilder toScheduleBuilder() {
    if (chronSchedule != null) {
      return CronScheduleBuilder.cronSchedule (chronSchedule)
          .inTimeZone (timezone);
    } else {
      return CronScheduleBuilder
          .atHourAndMinuteOnGivenDaysOfWeek (hours(), mins(), toIntArray (daysOfWeek))
          .inTimeZone (timezone);
    }
  }


  @Override
  public String toString() {
    if (chronSchedule != null) {
      return chronSchedule + " [" + timezone.getID() + "]";
    } else {
      return hours() + ":" + mins() + " " + timezone.getID() + " " + daysOfWeek;
    }
  }


  /**
   * EnumSet iterates in declaration order, so the numbers come out ascending from Sunday.
   */
  private static final Integer[] toIntArray (final EnumSet<Day> daysOfWeek) {
    Day[] days = daysOfWeek.toArray (new Day[daysOfWeek.size()]);
    Integer[] ints = new Integer [days.length];
    for (int i=0; i<days.length; i++) {
      ints[i] = Integer.valueOf (days[i].val);
    }
    return ints;
  }
}
