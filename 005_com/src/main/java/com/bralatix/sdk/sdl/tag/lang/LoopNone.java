package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true only if the tag has a ReadOnlyLoopState and the loop had zero entries, meaning no iteration ever occured.
 */
public class LoopNone extends BooleanTag
{
  @Override
  public boolean isTrue(final Scope current)
  {
    // Set only by evalNones, so it is true only when the loop ran zero iterations.
    return isNoneLoop(current);
  }
}
