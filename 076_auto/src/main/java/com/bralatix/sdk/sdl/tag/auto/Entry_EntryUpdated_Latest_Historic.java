/*
 * Reports whether the latest version of the current entry's updated entry is historic, looking
 * both up in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Latest_Historic
extends com.bralatix.sdk.sdl.BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).isHistoric(scope.getContext());
    }
    catch(NullPointerException npe)
    {
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

    // Only reached after a logged exception, so a failed lookup reads as false, not as an error.
    return false;
  }

}
