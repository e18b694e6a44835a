package com.bralatix.sdk.view;

/**
 * A Data Transfer Object to hold a count for a given time frame represented as a String.
 */
public final class CalendarCount {
    private final String timeframe;
    private final long count;

    public CalendarCount(String timeframe, long count) {
        this.timeframe = timeframe;
        this.count = count;
    }

    public final String getTimeframe() {
        return this.timeframe;
    }

    public final long getCount() {
        return this.count;
    }
}
