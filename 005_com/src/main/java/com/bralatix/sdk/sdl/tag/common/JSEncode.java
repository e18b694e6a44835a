/*
 * Fixes the inherited tag's mode to NORMAL; all other behavior is inherited.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.sdl.tag.common.text.AbstractJSEncodeTag;

public final class JSEncode extends AbstractJSEncodeTag {
	public JSEncode() { super(AbstractJSEncodeTag.Mode.NORMAL); }
}
