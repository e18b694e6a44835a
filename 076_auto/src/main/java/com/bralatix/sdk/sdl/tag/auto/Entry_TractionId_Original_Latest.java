/*
 * Writes the latest value reported by the traction id's original for the scope's context, as text,
 * logging rather than writing on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Original_Latest extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      // The context is fetched from the scope on each evaluation; the tag holds no fields.
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTractionId().getOriginal().getLatest(scope.getContext())));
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
