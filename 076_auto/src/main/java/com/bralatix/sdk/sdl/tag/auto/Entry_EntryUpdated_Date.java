/*
 * Hands DateTag the date from the current entry's getEntryUpdated result for the current journal
 * request, or null after a logged failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Entry_EntryUpdated_Date
extends DateTag
{
  protected final Date getDate(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .getDate();
    }
    catch (NullPointerException e)
    {
      // A missing entry or updated object is logged, not rethrown.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return null;
  }
}
