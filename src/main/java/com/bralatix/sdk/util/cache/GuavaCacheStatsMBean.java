/*
 * Declares the Guava cache statistics that GuavaCacheStats publishes over JMX, with one getter for
 * each count, rate or timing.
 */
package com.bralatix.sdk.util.cache;

public interface GuavaCacheStatsMBean {

    public double getAverageLoadPenalty();
    public long getEvictionCount();
    public long getHitCount();
    public double getHitRate();
    public long getLoadCount();
    public long getLoadExceptionCount();
    public double getLoadExceptionRate();
    public long getLoadSuccessCount();
    public long getMissCount();
    public double getMissRate();
    public long getRequestCount();
    public long getTotalLoadTime();

}
