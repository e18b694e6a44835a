/*
 * Supplies a template condition from isTextOnly on the current entry's milestone for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryMilestone_TextOnly extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .isTextOnly();
    } catch (NullPointerException npe) {
      // If getCurrentEntry returns null, the getEntryMilestone call throws NullPointerException,
      // which is logged here before false is returned.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    return false;
  }

}
