/*
 * Returns getDateCreated() of the current entry's getEntryUpdated result for the current journal
 * request for DateTag to handle.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Entry_EntryUpdated_DateCreated
extends DateTag
{
  protected final Date getDate(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .getDateCreated();
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      // Failures other than a null link are logged as unexpected, and the method returns null.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return null;
  }
}
