/*
 * Holds a count and a total duration in milliseconds, and derives hour and day values and
 * formatted strings from that total. Implementers supply only getCount and getMilliseconds, and
 * every default method builds on those two.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;

public interface CumulativeDurationStats {

  public int getCount();
  
  public default String getCountFormatted() {
    return NumberFormats.getWholeNumberFormat().format(getCount());
  }
  
  public long getMilliseconds();
  
  public default double getHours() {
    // 3.6E06 is the number of milliseconds in one hour, so a total of 7,200,000 ms yields 2.0.
    return getMilliseconds() / 3.6E06;
  }
  
  public default double getDays() {
    // 8.64E07 is the number of milliseconds in one day (24 × 3,600,000), so 43,200,000 ms yields
    // 0.5.
    return getMilliseconds() / 8.64E07;
  }
  
  public default String getFormatted(Context cx) {
    return DurationFormats.getDefaultFormattedDurationForMillis(cx, null, getMilliseconds());
  }
  
  public default String getFormattedHours() { 
    return NumberFormats.getDecimalFormat(2).format(getHours());
  }
  
  public default String getFormattedDays() { 
    return NumberFormats.getDecimalFormat(2).format(getDays());
  }
  
  public default String getFormattedTaskEffort(Context cx) { 
    DurationFormats.Values durationValues = new DurationFormats.BaseValues() {        
      @Override
      public final double getMilliseconds() {
        return CumulativeDurationStats.this.getMilliseconds();
      }
    };
    // These options differ from the defaults only by marking the duration as task effort, while
    // the values wrapper above reads this object's total each time it is asked.
    DurationFormats.Options options = new DurationFormats.GetPropertyOptions(cx, null) {
      @Override
      protected final boolean isForTaskEffort() {
        return true;
      }
    };
    return DurationFormats.getFormattedDuration(durationValues, options);
  }
  
  
}
