/*
 * Writes the creator's id for the current file as text, with lookup failures logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CreatedBy_Id extends Tag {

  public final void eval ( final Scope scope
                         , final PrintWriter out
                         ) throws IOException {
    try {
      // String.valueOf turns the id into a string before the write helper sees it; the getId call
      // itself runs inside the try.
      write_if_not_null(
            out
          , String.valueOf( scope.getCurrentFile().getCreatedBy().getId() ));
    }
    catch ( NullPointerException exc ) {
      logMissingObjectWarning(scope, exc);
    }
    catch ( RuntimeException exc ) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }

}
