/*
 * Tests whether the current file's check-out owner is a named account, as an SDL boolean tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_CheckOutOwner_NamedAccount extends BooleanTag {

  public final boolean isTrue ( final Scope scope ) {
    try {
      return scope.getCurrentFile().getCheckOutOwner().isNamedAccount();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Reached only after a caught failure, so a missing file or owner reads as false.
    return false;
  }

}
