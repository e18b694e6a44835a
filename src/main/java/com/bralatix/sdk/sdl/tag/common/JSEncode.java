package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.tag.common.text.AbstractJSEncodeTag;

/**
 * Encodes text for use in JavaScript, using the normal encoding mode.
 */
public final class JSEncode extends AbstractJSEncodeTag {

  public JSEncode(Configuration c) {
    // NORMAL selects the standard encoding mode of the shared base class.
    super(c, Mode.NORMAL);
  }

}
