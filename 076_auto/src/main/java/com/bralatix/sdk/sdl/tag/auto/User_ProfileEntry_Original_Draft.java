/*
 * Reports whether the original of the current user's profile entry is a draft, giving false when a
 * lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** &lt;User_ProfileEntry_Original_Draft&gt; */
public final class User_ProfileEntry_Original_Draft extends BooleanTag {
  /** Evaluates tag */
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentUser().getProfileEntry(scope.getContext()).getOriginal().isDraft(scope.getContext());
    }
    catch (NullPointerException e) {
      // Catches a missing user, profile entry or original.
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
