/*
 * Reports whether the latest version of the current user's profile entry is visible, or false
 * after logging a lookup failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** &lt;User_ProfileEntry_Latest_Visible&gt; */
public final class User_ProfileEntry_Latest_Visible extends BooleanTag {
  /** Evaluates tag */
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).isVisible(scope.getContext());
    }
    catch (NullPointerException e) {
      // A null anywhere in the chain is logged as a missing object.
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
