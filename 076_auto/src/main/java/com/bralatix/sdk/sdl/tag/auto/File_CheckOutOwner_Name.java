/*
 * Outputs the name of the current file's check-out owner during SDL evaluation; errors are logged,
 * not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CheckOutOwner_Name extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      write_if_not_null(
            out
          , scope.getCurrentFile().getCheckOutOwner().getName() );
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      // Placed after the NullPointerException catch because that type is a RuntimeException
      // subclass and its catch would otherwise be unreachable.
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
