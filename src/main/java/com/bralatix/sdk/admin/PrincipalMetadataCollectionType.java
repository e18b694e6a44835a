/*
 * Identifies a kind of principal metadata collection by its name.
 */
package com.bralatix.sdk.admin;

public interface PrincipalMetadataCollectionType
{
    String getName();
}
