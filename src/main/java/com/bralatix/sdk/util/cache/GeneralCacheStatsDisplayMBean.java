package com.bralatix.sdk.util.cache;

/**
 * The JMX attributes of a {@link GeneralCacheStatsDisplay}: the cache's description, its types and its totals.
 */
public interface GeneralCacheStatsDisplayMBean {

    String getDescription();

    String[] getTypes();

    long getTotalObjects();

    long getTotalBytes();
}
