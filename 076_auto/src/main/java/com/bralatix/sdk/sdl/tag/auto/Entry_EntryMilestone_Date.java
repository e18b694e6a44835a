package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Date tag over the date of the current entry's milestone for the current journal request.
 */
public final class Entry_EntryMilestone_Date extends DateTag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @return the date object.
   */
  protected final Date getDate(final Scope scope) {
    try {
      // A null entry or milestone is logged as a missing object, not thrown.
      return scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).getDate();
    }
    catch (NullPointerException e) {
      // missing object
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e) {
      // unexpected error
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Null is handed to the DateTag base after any failure.
    return null;
  }
}
