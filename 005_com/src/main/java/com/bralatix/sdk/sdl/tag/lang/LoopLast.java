package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true only if the tag has a ReadOnlyLoopState and this is the Last iteration.
 */
public class LoopLast extends BooleanTag
{
  @Override
  public boolean isTrue(final Scope current)
  {
    // Also true on the iteration where the max is reached.
    return isLastLoop(current);
  }
}
