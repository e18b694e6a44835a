package com.bralatix.sdk.util.report;

import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.TaskCompletionStats;

/**
 * Represents the statistics computed when a {@link OnTimeTaskCompletionReport} is invoked.
 */
public interface OnTimeTaskCompletionStats extends TaskCompletionStats {

    public int getCompletedOnTime();

    default public String getCompletedOnTimeFormatted() {
        return NumberFormats.getWholeNumberFormat().format(getCompletedOnTime());  // Formats with commas and no fraction digits.
    }

    default public String getPercentageCompletedOnTime() {
        int on = getCompleted();
        // When nothing is completed, the method returns a formatted 0 of 100 with zero decimals,
        // which avoids dividing by zero.
        if (on == 0) {
            return NumberFormats.getFormattedPercentage(0.0, 100.0, 0);
        }
        // For example, 3 on-time out of 4 completed formats as 75.0 percent, using one fraction
        // digit.
        return NumberFormats.getFormattedPercentage(getCompletedOnTime(), on, 1);
    }

} // endinterface
