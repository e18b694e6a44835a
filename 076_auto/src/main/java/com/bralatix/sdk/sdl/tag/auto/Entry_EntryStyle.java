/*
 * Writes the current entry's style straight to the template output; unlike the milestone tags, it
 * needs no journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryStyle
extends Tag
{
  public final void eval(Scope scope, PrintWriter writer)
  throws IOException
  {
    try
    {
      write_if_not_null(writer, scope.getCurrentEntry()
        .getEntryStyle());
    }
    catch (NullPointerException e)
    {
      // A null current entry throws on the getEntryStyle call and ends here, writing nothing.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
