/*
 * Reports whether the latest version of the current user's profile entry is hidden, passing the
 * scope's context to every lookup that takes it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** &lt;User_ProfileEntry_Latest_Hidden&gt; */
public final class User_ProfileEntry_Latest_Hidden extends BooleanTag {
  /** Evaluates tag */
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).isHidden(scope.getContext());
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    // Reached only after one of the catches has run, so any failed lookup reads as false.
    return false;
  }
}
