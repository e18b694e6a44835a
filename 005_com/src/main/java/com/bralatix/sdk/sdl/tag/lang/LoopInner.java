package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true only if the tag has a ReadOnlyLoopState and this is not the First or Last iteration.
 */
public class LoopInner extends BooleanTag
{
  @Override
  public boolean isTrue(final Scope current)
  {
    // False on the first and last iteration, so a loop of 2 or fewer elements has no inner
    // iteration.
    return isInnerLoop(current);
  }
}
