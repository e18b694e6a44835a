/*
 * Supplies a template condition from isUnlocked on the current entry's milestone for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_Unlocked extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .isUnlocked();
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    // After a logged error the condition is false, so a failed lookup makes both this tag and the
    // locked tag false.
    return false;
  }

}
