/*
 * Boolean tag backed by isComplete() on the current entry's getEntryUpdated result for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Complete
extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryUpdated(scope.getCurrentJournalRequest())
        .isComplete();
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      // Unexpected runtime errors are logged and turned into a false condition instead of stopping
      // evaluation.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
