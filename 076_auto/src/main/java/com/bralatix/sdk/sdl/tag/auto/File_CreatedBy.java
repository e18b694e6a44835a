/*
 * Supplies the current file's creator to the UserTag base class through getUser.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class File_CreatedBy extends UserTag {

  protected final User getUser ( final Scope scope ) {
    try {
      return scope.getCurrentFile().getCreatedBy();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Returns null after the warning is logged when the file is missing or the lookup failed;
    // callers of getUser must allow for that.
    return null;
  }

}
