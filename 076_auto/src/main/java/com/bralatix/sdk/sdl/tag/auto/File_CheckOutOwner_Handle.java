/*
 * Writes the current file's check-out owner handle into the SDL output, turning lookup failures
 * into logged warnings instead of exceptions.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CheckOutOwner_Handle extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      write_if_not_null(
            out
          , scope.getCurrentFile().getCheckOutOwner().getHandle() );
    }
    catch ( NullPointerException exc ) {
      // A null current file or owner throws before write_if_not_null runs, so this path only
      // produces the warning.
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
