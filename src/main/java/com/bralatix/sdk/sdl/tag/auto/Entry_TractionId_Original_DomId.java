/*
 * Writes the DOM id of the original behind the current entry's traction id to the SDL output, and
 * logs instead of writing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Original_DomId extends Tag
{
  public Entry_TractionId_Original_DomId(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      // Unlike the id tag, this value goes to write_if_not_null as returned, with no
      // String.valueOf around it.
      write_if_not_null(out, scope.getCurrentEntry().getTractionId().getOriginal().getDomId());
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
