package com.bralatix.sdk.util.cache;

import java.util.Map;

/** Counts and sizes of the cached objects, by type of object. */
public interface CacheDetails {

    String[] getTypes();

    long getNumObjects(String type);

    long getNumBytes(String type);

    Map<String, String> getDetails(String type);

    long getTotalObjects();

    long getTotalBytes();
}
