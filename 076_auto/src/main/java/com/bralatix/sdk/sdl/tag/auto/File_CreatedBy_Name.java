/*
 * Writes the name of the current file's creator into the SDL output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CreatedBy_Name extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      write_if_not_null(
            out
          , scope.getCurrentFile().getCreatedBy().getName() );
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      // Any RuntimeException other than a NullPointerException is logged under a generic message,
      // while IOException is left to escape eval.
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
