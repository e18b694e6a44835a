/*
 * Writes the comment count of the current entry's getEntryUpdated result, looked up with the
 * current journal request, as text via String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_CommentCount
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
          .getCommentCount()));
    }
    catch (NullPointerException e)
    {
      // Handles a null current entry or a null getEntryUpdated result by logging and writing
      // nothing.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
