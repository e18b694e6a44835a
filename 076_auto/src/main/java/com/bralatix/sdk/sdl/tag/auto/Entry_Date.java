/*
 * Supplies DateTag with the current entry's date, or null when no entry is current or evaluation
 * fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * &lt;entry date /&gt;
 */

public final class Entry_Date extends DateTag {

  protected final Date getDate (Scope scope) {
    try {
      return scope.getCurrentEntry().getDate();
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }

    // Shared fallback for both catch clauses.
    return null;
  }

}
