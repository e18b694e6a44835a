/*
 * Tests whether the current entry's updated entry, fetched for the scope's current journal
 * request, is locked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Locked
extends com.bralatix.sdk.sdl.BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isLocked();
    }
    catch(NullPointerException npe)
    {
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

    // A logged lookup failure makes the tag read false, the same as an unlocked entry.
    return false;
  }

}
