/*
 * Groups search filters into one set and reports the set's encoding as a string.
 */
package com.bralatix.sdk;

public interface SearchFilterSet
{
    SearchFilter[] getFilters();

    String getEncoding();
}
