/*
 * Writes, as text, the status that the original behind the current entry's traction id reports for
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Original_Status extends Tag
{
  public Entry_TractionId_Original_Status(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      // Unlike the type and id lookups, the status lookup is handed the scope's context, and any
      // runtime failure inside it is caught with the rest of the chain.
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTractionId().getOriginal().getStatus(scope.getContext())));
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
