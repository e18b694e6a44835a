/*
 * Supplies a template condition from the normal flag of the current entry's milestone for the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_Normal extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .isNormal();
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      // Any other runtime failure in the chain is logged under a generic message instead of
      // escaping the template evaluation.
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    return false;
  }

}
