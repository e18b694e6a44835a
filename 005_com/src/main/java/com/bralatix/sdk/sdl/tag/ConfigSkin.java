package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;

/**
 *  Abstract base for a boolean scope tag about a configured skin.
 *
 */
public abstract class ConfigSkin extends BooleanScopeTag
{
  protected ConfigSkin(Configuration config) {
    super(config);
  }

}
