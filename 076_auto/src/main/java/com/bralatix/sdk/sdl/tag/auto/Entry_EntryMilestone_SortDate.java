/*
 * Supplies the DateTag base with the sort date of the current entry's milestone for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Entry_EntryMilestone_SortDate extends DateTag {

  protected final Date getDate(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getSortDate();
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    // Returns null after a logged exception, so a lookup failure looks like a missing sort date.
    return null;
  }

}
