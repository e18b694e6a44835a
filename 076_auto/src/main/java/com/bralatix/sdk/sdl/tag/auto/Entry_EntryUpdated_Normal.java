/*
 * Tests whether the current entry's updated entry, looked up for the scope's current journal
 * request, is normal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Normal
extends com.bralatix.sdk.sdl.BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isNormal();
    }
    catch(NullPointerException npe)
    {
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

    // After a logged failure the tag reads false, the same as for an updated entry that is not
    // normal.
    return false;
  }

}
