/*
 * Gives DateTag the last-modified date of the current entry's getEntryUpdated result, resolved
 * with the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Entry_EntryUpdated_DateLastModified
extends DateTag
{
  protected final Date getDate(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .getDateLastModified();
    }
    catch (NullPointerException e)
    {
      // Thrown if the scope has no current entry or getEntryUpdated returns null; the tag then
      // gets null.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return null;
  }
}
