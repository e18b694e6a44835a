/*
 * Writes the preferred email of the current file's check-out owner into the SDL output, logging
 * failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CheckOutOwner_PreferredEmail extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      // The owner's email lookup receives scope.getContext(); a null file or owner is caught as
      // NullPointerException below.
      write_if_not_null(
            out
          , scope.getCurrentFile().getCheckOutOwner().getPreferredEmail(scope.getContext()) );
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
