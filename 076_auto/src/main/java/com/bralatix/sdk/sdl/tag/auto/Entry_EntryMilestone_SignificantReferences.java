/*
 * Supplies a template condition from hasSignificantReferences on the current entry's milestone for
 * the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_SignificantReferences
    extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .hasSignificantReferences();
    } catch (NullPointerException npe) {
      // For example, a null milestone from getEntryMilestone makes the next call throw; it is
      // logged here and the method returns false.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    return false;
  }

}
