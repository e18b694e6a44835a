/*
 * Supplies the current file's creation date to the DateTag base through getDate.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class File_DateCreated extends DateTag {

  protected final Date getDate ( final Scope scope ) {
    try {
      return scope.getCurrentFile().getDateCreated();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Null signals that no date could be read; the warning is logged before this.
    return null;
  }

}
