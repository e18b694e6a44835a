/*
 * Supplies the DateTag base with the published version's published date from the current entry's
 * milestone for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Entry_EntryMilestone_PublishedVersionPublishedDate
    extends DateTag {

  protected final Date getDate(Scope scope) {
    try {
      return scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getPublishedVersionPublishedDate();
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }

    // Null is the result after any caught exception, so a failed lookup cannot be told apart from
    // a null date here.
    return null;
  }

}
