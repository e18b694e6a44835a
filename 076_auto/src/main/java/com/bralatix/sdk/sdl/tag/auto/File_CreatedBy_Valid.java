/*
 * Reports, as an SDL condition, whether the current file's creator is valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_CreatedBy_Valid extends BooleanTag {

  public final boolean isTrue ( final Scope scope ) {
    try {
      return scope.getCurrentFile().getCreatedBy().isValid();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Failures fall through both catches to this line, so a missing creator counts as not valid.
    return false;
  }

}
