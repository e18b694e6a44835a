/*
 * Answers true only when the current entry is a milestone with no owning goal under the current
 * journal request. A missing or non-milestone entry logs a warning and answers false.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class MilestoneGlobal
                    extends BooleanTag {

  @Override
  public boolean isTrue(final Scope scope) {
    final Entry entry = scope.getCurrentEntry();
    // With no entry in scope there is nothing to test, so the tag is false.
    if (entry == null) {
      logMissingObjectWarning(scope, Entry.class);
      return false;
    }
    if (!entry.isMilestone()) {
      logWarning(scope, new IllegalArgumentException(entry.getCustomEntryType()),
                 "Current entry not a milestone");
      return false;
    }

    // what if the journal request is restricted to a goal?
    if (entry.getOwningGoal(scope.getCurrentJournalRequest()) == null) {
      return true;
    }
    return false;
  }
}
