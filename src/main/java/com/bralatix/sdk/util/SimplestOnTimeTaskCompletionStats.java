/*
 * Immutable OnTimeTaskCompletionStats that holds total, completed and completed-on-time task
 * counts exactly as passed in.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;

public final class SimplestOnTimeTaskCompletionStats implements OnTimeTaskCompletionStats {
    private final int total;
    private final int completed;
    private final int completedOnTime;

    /**
     * No ordering between the three counts is checked, and no rates are derived from them here.
     */
    public SimplestOnTimeTaskCompletionStats(int total, int completed, int completedOnTime) {
        this.total = total;
        this.completed = completed;
        this.completedOnTime = completedOnTime;
    }
    
    @Override public final int getTotal() { return total; }
    @Override public final int getCompleted() { return completed; }
    @Override public final int getCompletedOnTime() { return completedOnTime; }
    
}
