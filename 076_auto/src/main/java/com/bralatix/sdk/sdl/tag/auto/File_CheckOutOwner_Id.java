/*
 * Writes the id of the current file's check-out owner as text into the SDL output, logging failed
 * lookups.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CheckOutOwner_Id extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      // String.valueOf converts the id to text before it is handed to the writer helper.
      write_if_not_null(
            out
          , String.valueOf( scope.getCurrentFile().getCheckOutOwner().getId() ));
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
