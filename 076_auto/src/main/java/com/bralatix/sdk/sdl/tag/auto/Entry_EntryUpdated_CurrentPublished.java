/*
 * True when isCurrentPublished() holds for the current entry's getEntryUpdated result under the
 * current journal request, false otherwise or on error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_CurrentPublished
extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .isCurrentPublished();
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      // Logged with a generic message; the method then falls through to false.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
