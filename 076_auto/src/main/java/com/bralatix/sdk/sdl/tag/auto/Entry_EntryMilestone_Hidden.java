package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Condition tag over isHidden of the current entry's milestone for the current journal request.
 */
public final class Entry_EntryMilestone_Hidden extends BooleanTag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @return <code>true</code> if the condition evaluates to true.
   */
  public final boolean isTrue(final Scope scope) {
    try {
      // Any null link in this chain is logged as a missing object.
      return scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).isHidden();
    }
    catch (NullPointerException e) {
      // missing object
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e) {
      // unexpected error
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // A failed evaluation reads as false, the same as not hidden.
    return false;
  }
}
