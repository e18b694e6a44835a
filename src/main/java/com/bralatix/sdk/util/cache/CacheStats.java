package com.bralatix.sdk.util.cache;

import java.util.Map;

public interface CacheStats {

    /** Get the names of all types of the cache.
     * @return an array of type names.
     */
    String[] getTypes();

    /** Get the number of objects represented by a cache type.
     * @param type the name of a cache type.
     * @return the number of objects represented by a cache type.
     */
    long getNumObjects(String type);

    /** Get the number of bytes consumed by a cache type.
     * @param type the name of a cache type.
     * @return the number of bytes consumed by a cache type.
     */
    long getNumBytes(String type);

    /** Get additional details about a cache type's contents.
     * @param type the name of a cache type.
     * @return a map of detail names to values for a cache type.
     */
    Map<String, String> getDetails(String type);


    /**
     * These are totals across all types returned by getTypes.
     */
    long getTotalObjects();
    long getTotalBytes();

  }
