/*
 * Writes the current entry's milestone update description to the template output through
 * write_if_not_null, looked up for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_UpdateDescription
extends Tag
{
  public final void eval(Scope scope, PrintWriter writer)
  throws IOException
  {
    try
    {
      write_if_not_null(writer, 
        scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getUpdateDescription());
    }
    catch (NullPointerException e)
    {
      // A null entry or milestone makes the chained call throw here; the warning is logged in
      // place of output, so the tag writes nothing.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
