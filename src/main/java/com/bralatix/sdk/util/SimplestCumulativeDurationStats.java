/*
 * Immutable CumulativeDurationStats that holds a count and a total duration in milliseconds
 * exactly as given; nothing, such as an average, is derived here.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.util.report.CumulativeDurationStats;

public final class SimplestCumulativeDurationStats implements CumulativeDurationStats {
    private final int count;
    private final long durationMs;
    
    public SimplestCumulativeDurationStats(int count, long durationMs) {
        this.count = count;
        this.durationMs = durationMs;
    }

    @Override public final int getCount() { return count; }
    @Override public final long getMilliseconds() { return durationMs; }
}
