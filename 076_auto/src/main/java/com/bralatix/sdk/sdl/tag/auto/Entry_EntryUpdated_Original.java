/*
 * Tests whether the current entry's updated entry, looked up for the scope's current journal
 * request, is an original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Original
extends com.bralatix.sdk.sdl.BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isOriginal();
    }
    catch(NullPointerException npe)
    {
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

    // A failed lookup reads false, so a template cannot tell it apart from a non-original entry.
    return false;
  }

}
