/*
 * Writes the id of the traction id's project as text via String.valueOf, logging instead of
 * writing when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Project_Id extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTractionId().getProject().getId()));
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      // Any runtime exception other than a null dereference gets the fixed unexpected-error
      // message.
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
  }
}
