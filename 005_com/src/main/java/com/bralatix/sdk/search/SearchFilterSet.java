package com.bralatix.sdk.search;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A {@code SearchFilterSet} describes a set of root level {@link SearchFilter} objects that are ORed together as well as the {@link #getEncoding() encoding}
 * of these filters used in a {@link SearchResults} object.
 */
public interface SearchFilterSet
{
    /**
     * Returns the array of filters represented in this collection.
     * 
     * @return The array of filters in this collection.
     */
    public SearchFilter[] getFilters();

    /**
     * Get this filter and associated terms, encoded using native conventions.
     * 
     * @return This filter and associated terms. The encoding is expression using native conventions.
     */
    public String getEncoding();

    /**
     * Returns the number of filters represented in this collection.
     * 
     * @return The number of filters in this collection; 0 if the filters array is null.
     */
    public default int size()
    {
        // A null filters array counts as size 0, so isEmpty() is true for it.
        return ArrayUtils.getLength(this.getFilters());
    }

    /**
     * Determines whether or not this collection of filters is empty.
     * 
     * @return {@code true} if this collection of filters is empty; otherwise {@code false} if it is not empty.
     * @see #size()
     */
    public default boolean isEmpty()
    {
        return 0 == this.size();
    }
}
