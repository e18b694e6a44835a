package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true only if the tag has a ReadOnlyLoopState and this iteration reached the iteration maximum while more elements remained.
 */
public class LoopMaxed extends BooleanTag
{
  @Override
  public boolean isTrue(final Scope current)
  {
    // True only when max cut the loop short; if the last element lands exactly on max, this is
    // false.
    return isMaxedLoop(current);
  }
}
