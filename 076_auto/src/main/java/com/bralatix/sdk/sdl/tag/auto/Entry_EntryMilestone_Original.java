/*
 * Supplies a template condition from the isOriginal flag of the current entry's milestone for the
 * current journal request, defaulting to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_Original extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .isOriginal();
    } catch (NullPointerException npe) {
      // Any NullPointerException raised in the chain, including one thrown inside the milestone
      // getters, is reported here as a missing object.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    return false;
  }

}
