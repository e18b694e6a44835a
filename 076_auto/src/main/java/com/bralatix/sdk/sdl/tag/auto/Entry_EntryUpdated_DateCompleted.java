/*
 * Supplies DateTag with getDateCompleted() of the current entry's getEntryUpdated result, looked
 * up with the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Entry_EntryUpdated_DateCompleted
extends DateTag
{
  protected final Date getDate(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .getDateCompleted();
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Returned after either catch, so DateTag receives null when the lookup threw.
    return null;
  }
}
