/*
 * Boolean tag over isCurrentDraft() of the current entry's getEntryUpdated result for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_CurrentDraft
extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .isCurrentDraft();
    }
    catch (NullPointerException e)
    {
      // The NullPointerException handler comes first because the broader RuntimeException handler
      // would otherwise make it unreachable, which does not compile.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
