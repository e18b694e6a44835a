package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Condition tag over isExact of the current entry's milestone for the current journal request.
 */
public final class Entry_EntryMilestone_Exact extends BooleanTag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @return <code>true</code> if the condition evaluates to true.
   */
  public final boolean isTrue(final Scope scope) {
    try {
      // The NullPointerException catch must precede the RuntimeException catch, or Java rejects it
      // as unreachable.
      return scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).isExact();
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
