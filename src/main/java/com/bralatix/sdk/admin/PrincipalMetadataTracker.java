package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Persists principal metadata collections; every storage operation can fail with IOException.
 */
@Beta
public interface PrincipalMetadataTracker
{
    void save(PrincipalMetadataCollection principalMetadata) throws IOException;

    /**
     * @param encodingParts Parts from which to address the principal
     * @param type The collection type
     * @param newEntries The entries to save
     * @param lastUpdated The last updated date to save
     */
    void save
     (PrincipalEncodingParts encodingParts
     ,PrincipalMetadataCollectionType type
     ,Map<? super String,?> newEntries
     ,Date lastUpdated)
     throws IOException;

    /**
     * Loads by principal type name and id, as an alternative to passing parsed encoding parts.
     */
    PrincipalMetadataCollection load
     (String pTypeName
     ,String id
     ,PrincipalMetadataCollectionType type)
     throws IOException
    ;

    PrincipalMetadataCollection load
     (PrincipalEncodingParts encodingParts
     ,PrincipalMetadataCollectionType type)
     throws IOException;

    /**
     * Merges newEntries into the stored collection and returns the result.
     */
    PrincipalMetadataCollection update
     (PrincipalEncodingParts encodingParts
     ,PrincipalMetadataCollectionType type
     ,Map<? super String, ?> newEntries)
     throws IOException;

    /**
     * @return true if there was a hit
     */
    boolean clear
     (PrincipalEncodingParts encodingParts
     ,PrincipalMetadataCollectionType type)
     throws IOException;

    /**
     * Clears all collections for the given principal.
     */
    boolean clearAll(PrincipalEncodingParts encodingParts)
     throws IOException;

    /**
     * Clears all collections for all principals.
     */
    void clearAll() throws IOException;
}
