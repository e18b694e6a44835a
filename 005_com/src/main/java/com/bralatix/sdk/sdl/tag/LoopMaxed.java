package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Provides access to the whether or not the above defined maximum loop has been reached.
 */
public class LoopMaxed extends BooleanTag {

  public LoopMaxed(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    // True once the enclosing loop has stopped at its max attribute.
    return isMaxedLoop(scope);
  }
}
