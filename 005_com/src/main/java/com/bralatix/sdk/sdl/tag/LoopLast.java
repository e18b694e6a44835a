package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Provides access to the last loop within the loop tag.
 */
public class LoopLast extends BooleanTag {

  public LoopLast(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    // Reads the enclosing loop's state to tell whether this is the last iteration.
    return isLastLoop(scope);
  }
}
