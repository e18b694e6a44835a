/*
 * Writes getDefaultCommentTitle() of the current entry's getEntryUpdated result for the current
 * journal request through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_DefaultCommentTitle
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
          .getDefaultCommentTitle());
    }
    catch (NullPointerException e)
    {
      // A null current entry or getEntryUpdated result ends here with a missing-object warning, so
      // the template gets no title text rather than an exception.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
