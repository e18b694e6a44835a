/*
 * Tests whether the original of the current entry's updated entry is hidden in the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Original_Hidden
extends com.bralatix.sdk.sdl.BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getEntryUpdated().getOriginal().isHidden(scope.getContext());
    }
    catch(NullPointerException npe)
    {
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

    // Only reached after a logged exception, so a failed lookup reads as not hidden.
    return false;
  }

}
