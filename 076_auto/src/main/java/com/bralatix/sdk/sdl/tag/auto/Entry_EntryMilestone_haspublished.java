/*
 * Boolean tag that is true when the current entry's milestone, resolved against the current
 * journal request, reports hasPublished.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_haspublished
extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry()
        .getEntryMilestone(scope.getCurrentJournalRequest())
        .hasPublished();
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Falling through either catch gives false, so a missing entry or milestone reads as not
    // published.
    return false;
  }
}
