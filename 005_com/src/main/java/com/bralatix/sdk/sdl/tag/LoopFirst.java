package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Provides access to the first loop (first call), within the loop tag.
 */
public class LoopFirst extends BooleanTag {

  public LoopFirst(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    // Reads the loop state of the enclosing loop tag through the scope.
    return isFirstLoop(scope);
  }
}
