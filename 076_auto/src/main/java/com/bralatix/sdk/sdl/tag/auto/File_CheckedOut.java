/*
 * SDL condition that is true when the current file is checked out.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_CheckedOut extends BooleanTag {

  public final boolean isTrue ( final Scope scope ) {
    try {
      // With no current file this throws NullPointerException, which is logged and yields false
      // below.
      return scope.getCurrentFile().isCheckedOut();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    return false;
  }

}
