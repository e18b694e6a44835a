/*
 * Writes, as text, what getOriginal returns for the original behind the current entry's traction
 * id, so the chain calls getOriginal twice.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Original_Original extends Tag
{
  public Entry_TractionId_Original_Original(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      // A null from the first getOriginal is caught as a missing object; only the second call's
      // result is turned into text.
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTractionId().getOriginal().getOriginal()));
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
