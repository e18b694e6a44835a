/*
 * Prints getCurrentPublishedId() from the current entry's getEntryUpdated result for the current
 * journal request as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_CurrentPublishedId
extends Tag
{
  public final void eval(Scope scope, PrintWriter writer)
  throws IOException
  {
    try
    {
      // String.valueOf runs before write_if_not_null, so the id reaches the writer as a String;
      // any throw in the chain skips the write entirely.
      write_if_not_null(writer, String.valueOf(
        scope.getCurrentEntry()
          .getEntryUpdated(scope.getCurrentJournalRequest())
          .getCurrentPublishedId()));
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
