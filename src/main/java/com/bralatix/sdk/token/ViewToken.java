/*
 * Token that also exposes a display label and a target frame name.
 */
package com.bralatix.sdk.token;

public interface ViewToken extends Token
{
	public String getLabel();
	public String getTargetFrameName();
}
