package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Provides access to whether or not the loop contains no content (never evaluated).
 */
public class LoopNone extends BooleanTag {

  public LoopNone(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    // True when the enclosing loop ran no iterations, as checked by evalNones.
    return isNoneLoop(scope);
  }
}
