/*
 * Supplies a template condition from isSearchHit on the current entry's milestone for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_SearchHit extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .isSearchHit();
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      // Other runtime failures are logged with a generic message, and the condition then evaluates
      // to false.
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    return false;
  }

}
