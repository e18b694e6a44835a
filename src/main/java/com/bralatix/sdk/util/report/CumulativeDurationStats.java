package com.bralatix.sdk.util.report;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.NumberFormats;

/**
 * Represents the statistics computed when a report is invoked
 * over a journal request or within a particular entry in a journal request.
 * <p>
 * Note days are always 24 hours.
 */
public interface CumulativeDurationStats {
 
  public int getCount();
  default public String getCountFormatted() {
    return NumberFormats.getWholeNumberFormat().format(getCount());  // Formats with commas and no fraction digits.
  }
  
  public long getMilliseconds();

  default public double getHours() {
    // For example, 5,400,000 ms divided by 3,600,000 gives 1.5 hours.
    return getMilliseconds() / (1000.0 * 60 * 60);
  }

  default public double getDays() {
    // A day is fixed at 86,400,000 ms, so 129,600,000 ms gives 1.5 days regardless of calendar or
    // daylight-saving changes.
    return getMilliseconds() / (1000.0 * 60 * 60 * 24);
  }
  
  default public String getFormatted(Context context) {
    return DurationFormats.getDefaultFormattedDurationForMillis(context, null, getMilliseconds());
  }
  
  default public String getFormattedHours() {
    return NumberFormats.getDecimalFormat(2).format(getHours());  // Format with commas and # fraction digits.
  }

  default public String getFormattedDays() {
    return NumberFormats.getDecimalFormat(2).format(getDays());  // Format with commas and # fraction digits.
  }

  /**
   * Formats the duration conveyed by this report as a task effort.
   * 
   * @param context the context
   * @return the formatted task effort
   */
  default public String getFormattedTaskEffort(Context context) {
    // The anonymous Values subclass feeds this object's milliseconds into the shared formatter
    // without copying the stats.
    DurationFormats.Values values = new DurationFormats.BaseValues() {
      @Override public final double getMilliseconds() {
        return CumulativeDurationStats.this.getMilliseconds(); }};
    DurationFormats.Options options = new DurationFormats.GetPropertyOptions(context, null) {
      // The task-effort flag is the only difference from the default options, so it is what
      // selects effort-style output.
      @Override protected final boolean isForTaskEffort() { return true; }};
    String ret = DurationFormats.getFormattedDuration(values, options);
    return ret;
  }
  
} // endinterface
