/*
 * Reports whether the original of the current user's profile entry is historic, giving false after
 * logging any lookup failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** &lt;User_ProfileEntry_Original_Historic&gt; */
public final class User_ProfileEntry_Original_Historic extends BooleanTag {
  /** Evaluates tag */
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentUser().getProfileEntry(scope.getContext()).getOriginal().isHistoric(scope.getContext());
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      // Catches every other runtime failure, after the narrower null-pointer catch.
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
