/*
 * Decides the tag's boolean by whether the current entry's current published id itself, not its
 * original, is published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry current-published-id published&gt;This is HTML&lt;/entry current-published-id published&gt;
 */

public final class Entry_CurrentPublishedId_Published extends BooleanTag {
  public Entry_CurrentPublishedId_Published(Configuration configuration) {
      super(configuration);
  }


  public final boolean isTrue (Scope scope) {
    try {
      return scope.getCurrentEntry().getCurrentPublishedId().isPublished(scope.getContext());
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }

    // Only reached through a catch, so a missing entry or published id yields false after logging.
    return false;
  }

}
