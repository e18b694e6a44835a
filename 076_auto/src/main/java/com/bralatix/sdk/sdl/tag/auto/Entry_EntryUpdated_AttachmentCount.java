/*
 * Writes the attachment count of the current entry's getEntryUpdated result for the current
 * journal request as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_AttachmentCount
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
          .getAttachmentCount()));
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      // Errors other than a null link are logged as unexpected; both catches swallow the
      // exception, so rendering continues with no output from this tag.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
