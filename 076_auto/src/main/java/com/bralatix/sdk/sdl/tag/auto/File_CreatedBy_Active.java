/*
 * SDL condition testing whether the user who created the current file is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_CreatedBy_Active extends BooleanTag {

  public final boolean isTrue ( final Scope scope ) {
    try {
      return scope.getCurrentFile().getCreatedBy().isActive();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // A missing file or creator is logged and then treated as inactive by returning false.
    return false;
  }

}
