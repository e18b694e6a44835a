/*
 * Writes the display name of the user who created the current file, logging any lookup failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CreatedBy_DisplayName extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      write_if_not_null(
            out
          , scope.getCurrentFile().getCreatedBy().getDisplayName() );
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      // Catches the remaining runtime failures, such as errors thrown inside getDisplayName, so
      // eval still returns normally.
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
