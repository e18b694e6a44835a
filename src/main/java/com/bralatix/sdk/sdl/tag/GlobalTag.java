package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

/**
 * Older name for the "VariableGlobalSet" tag.
 */
public class GlobalTag extends VariableGlobalSet {
  public GlobalTag(Configuration config) {
    super(config);
  }

}
