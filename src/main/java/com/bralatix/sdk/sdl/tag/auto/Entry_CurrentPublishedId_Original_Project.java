/*
 * Supplies AbstractProjectTag with the project of the original behind the current entry's current
 * published id. It is the only hook this tag overrides.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * &lt;entry current-published-id original project&gt;This is HTML&lt;/entry current-published-id original project&gt;
 */

public final class Entry_CurrentPublishedId_Original_Project extends AbstractProjectTag {
  public Entry_CurrentPublishedId_Original_Project(Configuration configuration) {
      super(configuration);
  }


  /**
   * Returns that project, or null once a failure in the chain has been logged.
   */
  protected final Project getProject (Scope scope) {
    try {
      return scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getProject();
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }

    // Reached only after one of the catches has logged, so null is the fallback.
    return null;
  }

}
