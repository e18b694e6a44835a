/*
 * Reports whether the original of the current user's profile entry is entry-locked, giving false
 * after logging any lookup failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** &lt;User_ProfileEntry_Original_EntryLocked&gt; */
public final class User_ProfileEntry_Original_EntryLocked extends BooleanTag {
  /** Evaluates tag */
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentUser().getProfileEntry(scope.getContext()).getOriginal().isEntryLocked(scope.getContext());
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    // The same false results when the lookup fails as when the entry is not locked.
    return false;
  }
}
