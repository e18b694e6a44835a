/*
 * Boolean tag that is true whether or not the loop ran.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * Always returns true.
 */
public class LoopAlways extends LoopNone
{
  @Override
  public boolean isTrue(final Scope current)
  {
    return true;
  }
}
