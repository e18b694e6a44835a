package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Always evaluates the content of the loop.
 */
public class LoopAlways extends LoopNone {

  public LoopAlways() {
    super();
  }

  @Override
  public boolean isTrue(Scope scope) {
    return true;
  }
}
