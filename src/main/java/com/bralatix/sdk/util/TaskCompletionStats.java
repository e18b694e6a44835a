package com.bralatix.sdk.util;

/**
 * An interface for objects that track the completion statistics of a large
 * number of tasks.
 */
public interface TaskCompletionStats {

    /** @return the total number of tasks to complete */
    int getTotal();

    /**
     * @return the total number of tasks to complete, formatted according
     *         to the current locale
     */
    public default String getTotalFormatted() {
        return NumberFormats.getWholeNumberFormat().format( getTotal() );
    }

    /** @return the total number of tasks completed */
    int getCompleted();

    /**
     * @return the total number of tasks completed, formatted according
     *         to the current locale
     */
    public default String getCompletedFormatted() {
        return NumberFormats.getWholeNumberFormat().format( getCompleted() );
    }

    /** @return the percentage of tasks completed out of the total */
    public default String getPercentageCompleted() {
        int total = getTotal();
        // With no tasks, reports zero of a hundred at no decimals instead of dividing by zero.
        if (total == 0) {
            return NumberFormats.getFormattedPercentage(
                0.0, 100.0, 0);
        }
        else {
            // Otherwise the percentage is shown to one decimal place, e.g. 1 of 3 completed.
            return NumberFormats.getFormattedPercentage(
                getCompleted(), total, 1);
        }
    }
}
