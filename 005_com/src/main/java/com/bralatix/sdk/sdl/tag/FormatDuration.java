/*
 * Prints a duration built from per-unit attributes, from millis up to years, and uses DateFormats
 * to render it with short unit names. Each getter reads one attribute with a default, so a
 * subclass can override any source. eval collects the seven amounts and derives each unit's length
 * in milliseconds from the hours-per-day, days-per-week and weeks-per-year settings. It then picks
 * the finest unit to show. The taskEffort attribute switches those settings' defaults to journal
 * properties and changes the default rounding to minutes.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Format Duration tag. Can convert a number of different time units into a
 * duration string to display to the user. Can be set to include millis, seconds,
 * mins, hours, weeks and years -- or can be left to show less resolution (for
 * example, if you only want it to display hours and days.) You can also set
 * the range number -- useful when converting to/from Effort, which can have
 * custom weeks/year and hours/day settings.
 */

public class FormatDuration extends Tag {
    public FormatDuration(Configuration config) {
        super(config);
    }


  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    double millis, seconds, minutes, hours, days, weeks, years;
    int hoursPerDay, daysPerWeek, weeksPerYear;

    millis = getMilliseconds(scope);
    seconds = getSeconds(scope);
    minutes = getMinutes(scope);
    hours = getHours(scope);
    days = getDays(scope);
    weeks = getWeeks(scope);
    years = getYears(scope);

    hoursPerDay = getHoursPerDay(scope);
    daysPerWeek = getDaysPerWeek(scope);
    weeksPerYear = getWeeksPerYear(scope);

    // We'll send these arrays to DateFormats when we print the duration.
    double[] times = { millis, seconds, minutes, hours, days, weeks, years };
    // Each entry is the unit's length in milliseconds, matched index for index with times and
    // units. With hoursPerDay set to 8, a day is 8*3,600,000 = 28,800,000 ms. The 60L literal
    // moves the multiplication into long from that factor on, so a default year (52*7*24*3,600,000
    // = 31,449,600,000 ms) does not overflow int.
    long[] sizes = { 1, 1000, 60 * 1000, 60 * 60 * 1000, hoursPerDay * 60L * 60 * 1000,
        daysPerWeek * hoursPerDay * 60L * 60 * 1000,
        weeksPerYear * daysPerWeek * hoursPerDay * 60L * 60 * 1000 };
    // The order must match times and sizes index for index: index 0 is milliseconds and index 6 is
    // years.
    String[] units = { "ms", "s", "min_shorter", "hr_shorter", "d", "wk", "yr" };

    // Check for highest resolution index.
    int highestResolutionIndex = getHighestResolutionIndex(scope);

    String formattedMillis;
    // Only an index within 0..6 selects the overload that takes the resolution index and the
    // showZero flag; any other value uses the shorter overload, which takes neither.
    if (highestResolutionIndex >= 0 && highestResolutionIndex < units.length) {
      formattedMillis = DateFormats.getFormattedDuration(times, times.length - 1, sizes, units,
          highestResolutionIndex, showZero(scope));
    } else {
      formattedMillis = DateFormats.getFormattedDuration(times, times.length - 1, sizes, units);
    }
    out.print(formattedMillis);
  }


  // ---------- These methods let you override the core functions of this tag:
  // getting the attributes.

  protected double getMilliseconds(Scope scope) {
    // Absent unit attributes default to "0", so a unit that is not given adds nothing to the
    // total.
    return NativeTypeConversion.string2double(
        getAttributeValue("millis", scope, "0"), 0.0);
  }


  protected double getSeconds(Scope scope) {
    return NativeTypeConversion.string2double(
        getAttributeValue("seconds", scope, "0"), 0.0);
  }


  protected double getMinutes(Scope scope) {
    return NativeTypeConversion.string2double(
        getAttributeValue("minutes", scope, "0"), 0.0);
  }


  protected double getHours(Scope scope) {
    return NativeTypeConversion.string2double(
        getAttributeValue("hours", scope, "0"), 0.0);
  }


  protected double getDays(Scope scope) {
    return NativeTypeConversion.string2double(
        getAttributeValue("days", scope, "0"), 0.0);
  }


  protected double getWeeks(Scope scope) {
    return NativeTypeConversion.string2double(
        getAttributeValue("weeks", scope, "0"), 0.0);
  }


  protected double getYears(Scope scope) {
    return NativeTypeConversion.string2double(
        getAttributeValue("years", scope, "0"), 0.0);
  }


  protected int getHoursPerDay(Scope scope) {
    // When there is no hoursPerDay attribute, the value comes from getDefaultHoursPerDay, whose
    // result depends on taskEffort.
    return NativeTypeConversion.string2int(
        getAttributeValue("hoursPerDay", scope, null),
        getDefaultHoursPerDay(scope));
  }


  protected int getDaysPerWeek(Scope scope) {
    return NativeTypeConversion.string2int(
        getAttributeValue("daysPerWeek", scope, null),
        getDefaultDaysPerWeek(scope));
  }


  protected int getWeeksPerYear(Scope scope) {
    return NativeTypeConversion.string2int(
        getAttributeValue("weeksPerYear", scope, null),
        getDefaultWeeksPerYear(scope));
  }


  protected int getDefaultHoursPerDay(Scope scope) {
    // For task effort the value is read from the journal's properties, including their defaults;
    // otherwise a calendar day of 24 hours is used, and the two sibling defaults below follow the
    // same split.
    if (isForTaskEffort(scope)) {
      return SimpleProperties.loadInt(
          scope.getContext().getJournal().getJournalProperties().getPropertiesWithDefaults(),
          "effort_duration_default_hours_per_day");
    } else {
      return 24;
    }
  }


  protected int getDefaultDaysPerWeek(Scope scope) {
    if (isForTaskEffort(scope)) {
      return SimpleProperties.loadInt(
          scope.getContext().getJournal().getJournalProperties().getPropertiesWithDefaults(),
          "effort_duration_default_days_per_week");
    } else {
      return 7;
    }
  }


  protected int getDefaultWeeksPerYear(Scope scope) {
    if (isForTaskEffort(scope)) {
      return SimpleProperties.loadInt(
          scope.getContext().getJournal().getJournalProperties().getPropertiesWithDefaults(),
          "effort_duration_default_weeks_per_year");
    } else {
      return 52;
    }
  }


  protected int getHighestResolutionIndex(Scope scope) {
    // An explicit highestResolutionIndex wins and is parsed as a number, with 0 as the fallback.
    // Otherwise roundUnits is trimmed and lowercased, so "Hours" and " hr " both give 3. A blank
    // roundUnits gives 2 (minutes) for task effort and 0 otherwise.
    String attr = getAttributeValue("highestResolutionIndex", scope, null);
    if (attr != null) {
      return NativeTypeConversion.stringToInt(attr, 0);
    } else {
      attr = getAttributeValue("roundUnits", scope, "").trim().toLowerCase();
      if (StringUtils.isBlank(attr)) {
        return isForTaskEffort(scope) ? 2 : 0; // 2 is minutes, 0 is ms
      } else {
        // Returned indexes match the units array: 0 ms, 1 s, 2 min, 3 hr, 4 d, 5 wk, 6 yr.
        switch (attr) {
          case "ms":
          case "milliseconds":
          case "millis":
            return 0;

          case "s":
          case "second":
          case "seconds":
          case "sec":
          case "secs":
            return 1;

          case "m":
          case "minute":
          case "minutes":
          case "min":
          case "mins":
            return 2;

          case "h":
          case "hour":
          case "hours":
          case "hr":
          case "hrs":
            return 3;

          case "d":
          case "day":
          case "days":
            return 4;

          case "w":
          case "week":
          case "weeks":
          case "wk":
          case "wks":
            return 5;

          case "y":
          case "year":
          case "years":
          case "yr":
          case "yrs":
            return 6;
        }
        // Unknown units fall back to milliseconds.
        return 0;
      }
    }
  }


  protected boolean isForTaskEffort(Scope scope) {
    // taskEffort is false when the attribute is absent.
    return NativeTypeConversion.stringToBoolean(
        getAttributeValue("taskEffort", scope, null), false);
  }


  protected boolean showZero(Scope scope) {
    // showZero is consulted only when the resolution index is within range.
    return NativeTypeConversion.stringToBoolean(
        getAttributeValue("showZero", scope, null), false);
  }
}
