package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Date tag over the creation date of the current entry's milestone for the current journal
 * request.
 */
public final class Entry_EntryMilestone_DateCreated extends DateTag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @return the date object.
   */
  protected final Date getDate(final Scope scope) {
    try {
      // Any null link in this chain is logged as a missing object.
      return scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).getDateCreated();
    }
    catch (NullPointerException e) {
      // missing object
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e) {
      // unexpected error
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Null is returned after any logged failure.
    return null;
  }
}
