/*
 * Decides the tag's boolean by whether the original behind the current entry's current published
 * id is published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry current-published-id original published&gt;This is HTML&lt;/entry current-published-id original published&gt;
 */

public final class Entry_CurrentPublishedId_Original_Published extends BooleanTag {
  public Entry_CurrentPublishedId_Original_Published(Configuration configuration) {
      super(configuration);
  }


  public final boolean isTrue (Scope scope) {
    try {
      return scope.getCurrentEntry().getCurrentPublishedId().getOriginal().isPublished(scope.getContext());
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }

    // Reached only after a logged failure, so a chain that cannot be resolved reads as false
    // instead of propagating.
    return false;
  }

}
