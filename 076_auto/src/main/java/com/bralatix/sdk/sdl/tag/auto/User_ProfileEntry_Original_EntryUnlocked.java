/*
 * Reports whether the original of the current user's profile entry is entry-unlocked, with a false
 * fallback after logged lookup failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** &lt;User_ProfileEntry_Original_EntryUnlocked&gt; */
public final class User_ProfileEntry_Original_EntryUnlocked extends BooleanTag {
  /** Evaluates tag */
  public final boolean isTrue(final Scope scope) {
    try {
      // isEntryUnlocked is a separate call from isEntryLocked, made with the scope's context.
      return scope.getCurrentUser().getProfileEntry(scope.getContext()).getOriginal().isEntryUnlocked(scope.getContext());
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
