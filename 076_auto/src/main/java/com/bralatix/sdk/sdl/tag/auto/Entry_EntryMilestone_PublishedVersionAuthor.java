/*
 * Supplies the UserTag base with the published version author of the current entry's milestone for
 * the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class Entry_EntryMilestone_PublishedVersionAuthor
    extends UserTag {

  protected final User getUser(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getPublishedVersionAuthor();
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    // Null is returned after a caught exception, so callers of getUser must handle a null user.
    return null;
  }

}
