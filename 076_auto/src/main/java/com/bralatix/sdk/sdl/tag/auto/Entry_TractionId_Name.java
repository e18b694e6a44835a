/*
 * Writes the name of the current entry's traction id into the template output, logging instead
 * when any step of the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Name extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getCurrentEntry().getTractionId().getName());
    }
    catch (NullPointerException leaf)
    {
      // A null anywhere in the chain ends up here, not in the broader RuntimeException handler
      // below.
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
  }
}
