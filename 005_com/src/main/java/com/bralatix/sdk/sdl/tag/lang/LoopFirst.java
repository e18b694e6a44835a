package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true only if the tag has a ReadOnlyLoopState and this is the First iteration.
 */
public class LoopFirst extends BooleanTag
{
  @Override
  public boolean isTrue(final Scope current)
  {
    // Reads the loop state written by LoopTag.shouldContinueLoop.
    return isFirstLoop(current);
  }
}
