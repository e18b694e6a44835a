/*
 * Supplies a template condition from the locked flag of the current entry's milestone for the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_Locked extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .isLocked();
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    // Reached only after a caught exception, so a missing entry or milestone reads as not locked.
    return false;
  }

}
