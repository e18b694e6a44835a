/*
 * Reports whether the latest version of the current user's profile entry is historic, with each
 * lookup failure turned into a logged warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** &lt;User_ProfileEntry_Latest_Historic&gt; */
public final class User_ProfileEntry_Latest_Historic extends BooleanTag {
  /** Evaluates tag */
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).isHistoric(scope.getContext());
    }
    catch (NullPointerException e) {
      // This catch must come before the RuntimeException catch, because Java rejects a subclass
      // catch placed after its superclass.
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
