package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Provides access to only loop, within the loop tag.
 */
public class LoopOnly extends BooleanTag {

  public LoopOnly(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    // True when the enclosing loop has exactly one iteration.
    return isOnlyLoop(scope);
  }
}
