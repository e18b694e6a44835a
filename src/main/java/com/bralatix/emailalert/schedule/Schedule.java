/*
 * Describes a recurring alert time as milliseconds after midnight plus a list of calendar day
 * numbers, stored as a complex property.
 */
package com.bralatix.emailalert.schedule;

import com.bralatix.sdk.props.ComplexProperty;

import java.util.List;
import java.util.TimeZone;

public interface Schedule extends ComplexProperty {
  public abstract int getMsSinceMidnight();

  public abstract List<Integer> getCalendarDays();

  public abstract String toDisplayString(TimeZone timezone);

  public abstract boolean hasAtLeastOneDay();
}
