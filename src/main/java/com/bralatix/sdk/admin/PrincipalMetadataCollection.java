package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.props.GetProperty;

import java.util.Date;
import java.util.Map;

/**
 * A dated map of metadata for one principal and collection type; the with methods return a
 * collection carrying new data or a new date.
 */
@Beta
public interface PrincipalMetadataCollection
{
    Date getLastUpdated();

    /*
     * Default implementation must never throw an exception nor return null.
     */
    PrincipalEncodingParts getEncodingParts();

    /*
     * Default implementation must never throw an exception nor return null.
     */
    PrincipalMetadataCollectionType getType();

    /*
     * Default implementation must never throw an exception nor return null.
     */
    Map<? super String, ?> asMap();

    /**
     * Default implementation must never throw an exception nor return null.
     */
    GetProperty asGetProperty();

    /**
     * Whether the collection has expired at the given tick; the unit of tick is up to the
     * implementation.
     */
    boolean isExpired(long tick);

    /*
     * Default implementation must never throw an exception.
     */
    boolean isEmpty();

    /**
     * Returns a collection with the same entries and only the last-updated date replaced.
     */
    PrincipalMetadataCollection withUpdatedDate(Date lastUpdated);

    /**
     * @param updates The entries that have been updated; they are mixed
     *  into the current map.
     * @param lastUpdated The new last updated date.
     */
    PrincipalMetadataCollection withUpdates
     (Map<? super String, ?> updates
     ,Date lastUpdated);
}
