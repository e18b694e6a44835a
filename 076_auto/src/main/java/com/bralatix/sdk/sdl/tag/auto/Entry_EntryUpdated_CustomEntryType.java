/*
 * Writes getCustomEntryType() of the current entry's getEntryUpdated result for the current
 * journal request, passed to write_if_not_null without String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_CustomEntryType
extends Tag
{
  public final void eval(Scope scope, PrintWriter writer)
  throws IOException
  {
    try
    {
      write_if_not_null(writer, 
        scope.getCurrentEntry()
          .getEntryUpdated(scope.getCurrentJournalRequest())
          .getCustomEntryType());
    }
    catch (NullPointerException e)
    {
      // Reached when the scope has no current entry or getEntryUpdated yields null; nothing is
      // written and rendering continues.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
