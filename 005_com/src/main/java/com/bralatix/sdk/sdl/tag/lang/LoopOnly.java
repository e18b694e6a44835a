package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true only if the tag has a ReadOnlyLoopState and the current iteration is both the first and the last one.
 */
public class LoopOnly extends BooleanTag
{
  @Override
  public boolean isTrue(final Scope current)
  {
    // True only when the first iteration is also the last.
    return isOnlyLoop(current);
  }
}
