package com.bralatix.sdk.util.meter;

import java.util.Date;

/**
 * This is the interface for Meters suitable for when needed for use
 * as JMX MBeans.
 */
public interface MeterMBean {
    /**
     * the user defined description.
     *
     * @return the text description
     */
    String getDescription();

    /**
     * the total hit count for this Meter (since the beginning, or
     * since its most recent reset).
     *
     * @return the total hit count
     */
    int getTotalCount();

    /**
     * the current hit count for this Meter.
     *
     * @return the current hit count
     */
    int getCurrentCount();

    /**
     * the maximum concurrent hit count.
     *
     * @return the maximum concurrency
     */
    int getMaxCount();

    /**
     * the last duration for the most recently completed hit.
     *
     * @return the formatted last duration
     */
    String getLastTime();

    /**
     * the minimum completion time seen for this meter.
     *
     * @return the formatted minimum completion time
     */
    String getMinTime();

    /**
     * the maximum completion time seen for this meter.
     *
     * @return the formatted maximum completion time
     */
    String getMaxTime();

    /**
     * the mean time for this Meter
     *
     * @return the mean
     */
    String getAverageTime();

    /**
     * the mean throughput for this Meter
     *
     * @return the mean throughput
     */
    String getAverageThroughput();

    /**
     * Get our latest value of last time.
     *
     * @return the duration of the most recently completed operation in milliseconds
     */
    double getLastTimeMs();

    /**
     * the most recent completion time for this Meter.
     *
     * @return the most recent completion time
     */
    Date getLastCompletedAt();

    /**
     * Resets the counters, after which getTotalCount counts from the reset onward.
     */
    void reset();
}
