/*
 * Prints getAge(scope.getContext()) of the object getEntryUpdated returns for the current journal
 * request, converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_Age
extends Tag
{
  public final void eval(Scope scope, PrintWriter writer)
  throws IOException
  {
    try
    {
      // The only tag here that also passes scope.getContext(), so a failure there is caught by the
      // same handlers.
      write_if_not_null(writer, String.valueOf(
        scope.getCurrentEntry()
          .getEntryUpdated(scope.getCurrentJournalRequest())
          .getAge(scope.getContext())));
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
