/*
 * Outputs the full name of the current file's creator during SDL evaluation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CreatedBy_FullName extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      // The chain runs before write_if_not_null is called, so a null file or creator skips the
      // write entirely.
      write_if_not_null(
            out
          , scope.getCurrentFile().getCreatedBy().getFullName() );
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
