/*
 * Supplies ProjectTag with the project of the current entry's current published id, without going
 * through the original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * &lt;entry current-published-id project&gt;This is HTML&lt;/entry current-published-id project&gt;
 */

public final class Entry_CurrentPublishedId_Project extends ProjectTag {

  protected final Project getProject (Scope scope) {
    try {
      return scope.getCurrentEntry().getCurrentPublishedId().getProject();
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }

    // Null fallback after a logged warning, so callers get no project instead of an exception.
    return null;
  }

}
