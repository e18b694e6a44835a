/*
 * Writes the byte size from the current file's directory-size data into the SDL output as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_DirectorySize_ByteSize extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      // getDirectorySize is called on each evaluation, and the byte size is converted with
      // String.valueOf before writing.
      write_if_not_null(
            out
          , String.valueOf( scope.getCurrentFile().getDirectorySize().getByteSize() ));
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
