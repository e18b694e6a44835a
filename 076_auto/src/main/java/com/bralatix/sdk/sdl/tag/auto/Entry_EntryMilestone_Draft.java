package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Condition tag over isDraft of the current entry's milestone for the current journal request.
 */
public final class Entry_EntryMilestone_Draft extends BooleanTag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @return <code>true</code> if the condition evaluates to true.
   */
  public final boolean isTrue(final Scope scope) {
    try {
      // The NullPointerException catch must stay before RuntimeException, or Java rejects it as
      // unreachable.
      return scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).isDraft();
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
