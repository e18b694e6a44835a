/*
 * Decides the tag's boolean by whether the current entry's current published id is visible in the
 * scope's context. Failures are logged and read as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry current-published-id visible&gt;This is HTML&lt;/entry current-published-id visible&gt;
 */

public final class Entry_CurrentPublishedId_Visible extends BooleanTag {
  public Entry_CurrentPublishedId_Visible(Configuration configuration) {
      super(configuration);
  }


  public final boolean isTrue (Scope scope) {
    try {
      // Only two getters come before isVisible, so a null entry or a null published id is what
      // reaches the first catch.
      return scope.getCurrentEntry().getCurrentPublishedId().isVisible(scope.getContext());
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }

    return false;
  }

}
