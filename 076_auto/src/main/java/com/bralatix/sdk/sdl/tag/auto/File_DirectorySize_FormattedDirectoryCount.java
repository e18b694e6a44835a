/*
 * Writes the formatted directory count from the current file's directory-size data into the SDL
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_DirectorySize_FormattedDirectoryCount extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      write_if_not_null(
            out
          , scope.getCurrentFile().getDirectorySize().getFormattedDirectoryCount() );
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      // Ordered after the NullPointerException branch, so missing objects get the specific warning
      // and other runtime errors get the generic one.
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
