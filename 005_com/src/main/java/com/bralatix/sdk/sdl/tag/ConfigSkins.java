package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

/**
 * Foreach tag for skins; adds nothing to {@link Foreach}.
 * 
 *
 */
public class ConfigSkins extends Foreach {
  public ConfigSkins(Configuration config) {
    super(config);
  }


}
