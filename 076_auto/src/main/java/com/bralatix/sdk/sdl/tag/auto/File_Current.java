/*
 * SDL condition that is true when the current file is current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Current extends BooleanTag {

  public final boolean isTrue ( final Scope scope ) {
    try {
      return scope.getCurrentFile().isCurrent();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Returned only when isCurrent could not be evaluated; the cause has already been logged.
    return false;
  }

}
