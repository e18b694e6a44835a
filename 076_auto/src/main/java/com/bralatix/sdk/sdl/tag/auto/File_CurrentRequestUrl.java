/*
 * Writes the current file's request URL, obtained by passing the scope's current URL generator,
 * into the SDL output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CurrentRequestUrl extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      // File and generator both come from the scope; a null file goes to the missing-object
      // warning.
      write_if_not_null(
            out
          , scope.getCurrentFile().getCurrentRequestUrl(scope.getCurrentUrlGenerator()) );
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
