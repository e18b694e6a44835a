/*
 * Tests whether the original of the current entry's updated entry is a draft in the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryUpdated_Original_Draft
extends com.bralatix.sdk.sdl.BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getEntryUpdated().getOriginal().isDraft(scope.getContext());
    }
    catch(NullPointerException npe)
    {
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

    // A failed lookup reads false, the same as an original that is not a draft.
    return false;
  }

}
