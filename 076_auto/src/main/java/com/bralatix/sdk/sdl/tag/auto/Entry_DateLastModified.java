/*
 * Supplies DateTag with the current entry's last-modified date, or null when a warning was logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * &lt;entry date-last-modified /&gt;
 */

public final class Entry_DateLastModified extends DateTag {

  protected final Date getDate (Scope scope) {
    try {
      return scope.getCurrentEntry().getDateLastModified();
    } catch (NullPointerException ex) {
      // A null current entry is logged here as a missing object.
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }

    return null;
  }

}
