package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Condition tag over isCurrentPublished of the current entry's milestone for the current journal
 * request.
 */
public final class Entry_EntryMilestone_CurrentPublished extends BooleanTag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @return <code>true</code> if the condition evaluates to true.
   */
  public final boolean isTrue(final Scope scope) {
    try {
      // A null entry or milestone is logged as a missing object instead of thrown.
      return scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).isCurrentPublished();
    }
    catch (NullPointerException e) {
      // missing object
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e) {
      // unexpected error
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Any failure reads as false.
    return false;
  }
}
