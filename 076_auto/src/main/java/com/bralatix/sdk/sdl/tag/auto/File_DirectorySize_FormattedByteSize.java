/*
 * Writes the formatted byte size of the current file's directory-size data, logging lookup
 * failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_DirectorySize_FormattedByteSize extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      // No String.valueOf here, unlike the raw byte-size tag; the formatted value is passed to the
      // writer helper as returned.
      write_if_not_null(
            out
          , scope.getCurrentFile().getDirectorySize().getFormattedByteSize() );
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
