/*
 * Supplies a template condition from isSearchActive on the current entry's milestone for the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_SearchActive extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .isSearchActive();
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    // Only reached when an exception was caught and logged; a successful lookup always returns
    // from inside the try.
    return false;
  }

}
