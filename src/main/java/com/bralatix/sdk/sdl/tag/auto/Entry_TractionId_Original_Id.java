/*
 * Writes the id of the original, reached through the current entry's traction id, to the SDL
 * output as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Original_Id extends Tag
{
  public Entry_TractionId_Original_Id(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      // The whole chain resolves before anything is written, so a failure in it only logs and
      // leaves out untouched.
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTractionId().getOriginal().getId()));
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
