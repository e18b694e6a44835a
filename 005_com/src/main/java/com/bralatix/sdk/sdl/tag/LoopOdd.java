package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Provides access to the odd loops, within the loop tag.
 */
public class LoopOdd extends BooleanTag {

  public LoopOdd(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    // Odd or even is judged by the enclosing loop's state, not by this tag.
    return isOddLoop(scope);
  }
}
