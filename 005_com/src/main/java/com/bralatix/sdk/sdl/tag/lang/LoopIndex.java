/*
 * Prints the enclosing loop's index: 1-based during iterations, and 0 inside the none branch.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class LoopIndex extends Tag
{
  @Override
  public void eval(Scope current, PrintWriter out) throws IOException
  {
    out.print(current.getLoopState().getIndex());
  }
}
