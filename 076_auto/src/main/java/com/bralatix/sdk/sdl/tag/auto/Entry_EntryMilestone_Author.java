package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * Tag that yields the author of the current entry's milestone for the current journal request; a
 * null result is passed to the UserTag base.
 */
public final class Entry_EntryMilestone_Author extends UserTag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @return the user object.
   */
  protected final User getUser(final Scope scope) {
    try {
      // Any null link in this chain ends in the missing-object warning instead of failing the
      // page.
      return scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).getAuthor();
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
