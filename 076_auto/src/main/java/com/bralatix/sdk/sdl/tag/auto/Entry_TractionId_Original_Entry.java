/*
 * Writes the original's entry, as text via String.valueOf, for the current entry's traction id,
 * logging instead of writing when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Original_Entry extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTractionId().getOriginal().getEntry()));
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      // Other runtime failures from the getters are logged with a fixed message, and eval returns
      // normally.
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
  }
}
