/*
 * Reports whether the latest version of the current user's profile entry is published, with lookup
 * failures logged as warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** &lt;User_ProfileEntry_Latest_Published&gt; */
public final class User_ProfileEntry_Latest_Published extends BooleanTag {
  /** Evaluates tag */
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).isPublished(scope.getContext());
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    // The fallback false means "lookup failed" as well as "not published".
    return false;
  }
}
