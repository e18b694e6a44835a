/*
 * Answers the BooleanTag test with whether the project of the current entry's current published id
 * is active. Unlike the published and visible tests, this call takes no context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry current-published-id project active&gt;This is HTML&lt;/entry current-published-id project active&gt;
 */

public final class Entry_CurrentPublishedId_Project_Active extends BooleanTag {

  public final boolean isTrue (Scope scope) {
    try {
      return scope.getCurrentEntry().getCurrentPublishedId().getProject().isActive();
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }

    // Returns false after either warning.
    return false;
  }

}
