/*
 * Supplies the current file's last-modified date to the DateTag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class File_DateLastModified extends DateTag {

  protected final Date getDate ( final Scope scope ) {
    try {
      return scope.getCurrentFile().getDateLastModified();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Returned after a logged failure, so getDate yields null whenever the file is missing or the
    // lookup throws.
    return null;
  }

}
