/*
 * Writes, as text, the type of the original behind the current entry's traction id to the SDL
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Original_Type extends Tag
{
  public Entry_TractionId_Original_Type(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTractionId().getOriginal().getType()));
    }
    catch (NullPointerException leaf)
    {
      // A null current entry, traction id or original is logged as a missing object, and nothing
      // from the chain reaches out.
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
  }
}
