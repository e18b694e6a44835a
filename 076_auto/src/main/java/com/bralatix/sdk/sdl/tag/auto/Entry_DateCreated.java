/*
 * Supplies DateTag with the current entry's creation date, or null when a warning was logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * &lt;entry date-created /&gt;
 */

public final class Entry_DateCreated extends DateTag {

  protected final Date getDate (Scope scope) {
    try {
      return scope.getCurrentEntry().getDateCreated();
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }

    // Null is the fallback for both catch clauses, including a scope with no current entry.
    return null;
  }

}
