package com.bralatix.sdk.admin;

/**
 * A PrincipalMapper maps principal enc strings (possibly stemming from a
 *  different user directory) to principals in the user directory in which
 *  it is invoked.
 */
public interface PrincipalMapper
{
    /**
     * The result belongs to the invoking directory, even when enc was produced by a different one.
     */
    Principal fromEncoding(String enc);
}
