/*
 * Supplies DateTag with getDateUpdated() of the current entry's getEntryUpdated result for the
 * current journal request; failures are logged and give null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Entry_EntryUpdated_DateUpdated
extends DateTag
{
  /**
   * Catch order matters: NullPointerException must come before RuntimeException, its superclass,
   * or the code does not compile.
   */
  protected final Date getDate(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .getDateUpdated();
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return null;
  }
}
