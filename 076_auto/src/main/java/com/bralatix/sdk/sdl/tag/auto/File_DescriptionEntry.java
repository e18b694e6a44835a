/*
 * SDL condition that is true when the current file has a description entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_DescriptionEntry extends BooleanTag {

  public final boolean isTrue ( final Scope scope ) {
    try {
      return scope.getCurrentFile().hasDescriptionEntry();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Both catch branches log and fall through to this default of false.
    return false;
  }

}
