/*
 * Writes the file count held in the current file's directory-size data into the SDL output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_DirectorySize_FileCount extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      // The count is passed through String.valueOf, so the helper always receives a String
      // argument.
      write_if_not_null(
            out
          , String.valueOf( scope.getCurrentFile().getDirectorySize().getFileCount() ));
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
