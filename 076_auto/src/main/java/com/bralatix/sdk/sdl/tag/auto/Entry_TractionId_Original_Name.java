/*
 * Writes the name of the current entry's traction id's original, logging instead of writing when
 * the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Original_Name extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      // Passed directly, with no String.valueOf, so whatever getName returns reaches
      // write_if_not_null unchanged.
      write_if_not_null(out, scope.getCurrentEntry().getTractionId().getOriginal().getName());
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
  }
}
