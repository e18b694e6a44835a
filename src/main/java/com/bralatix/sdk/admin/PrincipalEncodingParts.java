package com.bralatix.sdk.admin;

/**
 * Parsed parts of a principal encoding string; callers should check isValid before relying on the
 * other parts.
 */
public interface PrincipalEncodingParts
{
    boolean isValid();
    String getPrincipalTypeName();
    Principal.ObjectType getObjectType();
    String getId();

    /**
     * Gets the full encoding string of the Principal from which this instance
     *  was parsed.
     */
    String getEncoding();
}
