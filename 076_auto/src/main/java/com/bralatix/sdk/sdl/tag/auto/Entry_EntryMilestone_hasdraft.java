/*
 * Evaluates to true when the current entry's milestone for the current journal request has a
 * draft, and to false when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_hasdraft
extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryMilestone(scope.getCurrentJournalRequest())
        .hasDraft();
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      // Other runtime errors are logged with a generic message rather than propagated.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
