package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true only if the tag has a ReadOnlyLoopState and this is an odd iteration.
 */
public class LoopOdd extends BooleanTag
{
  @Override
  public boolean isTrue(final Scope current)
  {
    // "Odd" counts from 1: the first, third and later iterations have an even 0-based counter.
    return isOddLoop(current);
  }
}
