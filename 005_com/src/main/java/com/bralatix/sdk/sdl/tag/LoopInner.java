package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Provides access to whether or not the loop should be evaluated as an inner loop.
 */
public class LoopInner extends BooleanTag {

  public LoopInner(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    // Reports whether the enclosing loop is at an inner iteration, per the loop state.
    return isInnerLoop(scope);
  }
}
