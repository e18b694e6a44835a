/*
 * Reports as a boolean tag whether the current entry's milestone for the current journal request
 * is valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_Valid
extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryMilestone(scope.getCurrentJournalRequest())
        .isValid();
    }
    catch (NullPointerException e)
    {
      // This catch must come before the RuntimeException one, its superclass, which would
      // otherwise make it unreachable and fail to compile.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
