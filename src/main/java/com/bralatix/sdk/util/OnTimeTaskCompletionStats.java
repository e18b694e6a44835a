/*
 * Adds an on-time count to completion stats, formatted alone and as a share of completed tasks.
 */
package com.bralatix.sdk.util;

public interface OnTimeTaskCompletionStats extends TaskCompletionStats {
  
  int getCompletedOnTime();
  
  default String getCompletedOnTimeFormatted() {
    return NumberFormats.getWholeNumberFormat().format(getCompletedOnTime());
  }
  
  default String getPercentageCompletedOnTime() {
    int completed = getCompleted();
    // No completed tasks formats 0 of 100 with no decimals; otherwise one decimal.
    if (completed == 0) {
      return NumberFormats.getFormattedPercentage((double)0, (double)100, 0);
    } else {
      return NumberFormats.getFormattedPercentage(getCompletedOnTime(), completed, 1);
    }
  }
  
}
