/*
 * Reuses the inherited encoding tag logic and selects its JSON mode through the constructor.
 */
package com.bralatix.sdk.sdl.tag.json;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.tag.common.text.AbstractJSEncodeTag;

/**
 * JSON encoding helper for SDL.
 */
public final class JSONEncode extends AbstractJSEncodeTag {

   public JSONEncode(Configuration config) {
      super(config, Mode.JSON);
   }

}
