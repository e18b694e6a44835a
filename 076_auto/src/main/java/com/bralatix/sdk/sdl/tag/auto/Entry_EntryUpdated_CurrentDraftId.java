/*
 * Writes getCurrentDraftId() of the current entry's getEntryUpdated result for the current journal
 * request, converted with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_CurrentDraftId
extends Tag
{
  public final void eval(Scope scope, PrintWriter writer)
  throws IOException
  {
    try
    {
      write_if_not_null(writer, String.valueOf(
        scope.getCurrentEntry()
          .getEntryUpdated(scope.getCurrentJournalRequest())
          .getCurrentDraftId()));
    }
    catch (NullPointerException e)
    {
      // A null current entry or null getEntryUpdated result is logged as a missing object and the
      // tag emits nothing.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
