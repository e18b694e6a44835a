/*
 * Writes the directory count from the current file's directory-size data as text into the SDL
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_DirectorySize_DirectoryCount extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      write_if_not_null(
            out
          , String.valueOf( scope.getCurrentFile().getDirectorySize().getDirectoryCount() ));
    }
    catch ( NullPointerException exc ) {
      // Reached when the current file or its directory-size object is null; the count is then not
      // written.
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
