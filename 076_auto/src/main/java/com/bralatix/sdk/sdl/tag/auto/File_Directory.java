/*
 * SDL condition that is true when the current file is a directory.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Directory extends BooleanTag {

  public final boolean isTrue ( final Scope scope ) {
    try {
      return scope.getCurrentFile().isDirectory();
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Without a current file, the logged NullPointerException leads here, so the tag reads as not
    // a directory.
    return false;
  }

}
