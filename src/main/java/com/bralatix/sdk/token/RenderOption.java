/*
 * A marker interface with no members, used to type rendering options.
 */
package com.bralatix.sdk.token;

public interface RenderOption
{
}
