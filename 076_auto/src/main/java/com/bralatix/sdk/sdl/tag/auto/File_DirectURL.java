/*
 * Writes the current file's direct URL into the SDL output, using the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_DirectURL extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      // A null file, or any runtime error while building the URL, is logged, and eval still
      // returns normally.
      write_if_not_null(
            out
          , scope.getCurrentFile().getDirectURL(scope.getCurrentUrlGenerator()) );
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
