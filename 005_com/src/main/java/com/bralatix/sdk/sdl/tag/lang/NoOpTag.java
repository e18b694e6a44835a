/*
 * Tag that writes nothing and never evaluates its children, so it renders as empty output.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class NoOpTag extends Tag
{

  @Override
  public final void eval(Scope current, PrintWriter out) throws IOException
  {
    // no op
  }

}
