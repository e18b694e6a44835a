/*
 * Prints the version id of the current entry's milestone for the current journal request, turned
 * into text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_VersionId
extends Tag
{
  public final void eval(Scope scope, PrintWriter writer)
  throws IOException
  {
    try
    {
      write_if_not_null(writer, String.valueOf(
        scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getVersionId()));
    }
    catch (NullPointerException e)
    {
      // Reached when the current entry or its milestone is null; the warning is logged and the tag
      // emits no output.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
