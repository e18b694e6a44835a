package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Always evaluates the content of the loop.
 */
public class LoopAlways extends LoopNone {

  public LoopAlways(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    return true;
  }
}
