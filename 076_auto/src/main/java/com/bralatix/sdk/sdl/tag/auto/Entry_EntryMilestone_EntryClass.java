package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.EntryClassTag;

/**
 * Yields the entry class of the current entry's milestone for the current journal request; a null
 * result goes to the EntryClassTag base.
 */
public final class Entry_EntryMilestone_EntryClass extends EntryClassTag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @return the entry class object.
   */
  protected final EntryClass getEntryClass(final Scope scope) {
    try {
      // Any null link in this chain is logged as a missing object.
      return scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).getEntryClass();
    }
    catch (NullPointerException e) {
      // missing object
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e) {
      // unexpected error
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Reached only after a logged exception.
    return null;
  }
}
