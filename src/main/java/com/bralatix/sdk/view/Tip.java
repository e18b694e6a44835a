/*
 * An SDL interface with the tag "tip", exposing text and link strings.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.sdl.SDL;

@SDL( tag="tip" )
public interface Tip
{
	String getText();
	String getLink();
}
