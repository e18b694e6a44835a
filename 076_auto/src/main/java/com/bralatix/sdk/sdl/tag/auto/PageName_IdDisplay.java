/*
 * Writes the getIdDisplay result of the PageName under "current.PageName", with no String.valueOf
 * conversion, unlike the plain id tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_IdDisplay extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      write_if_not_null(out,
        ((PageName)scope.getVariable("current.PageName", PageName.class))
          .getIdDisplay()
      );
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      // Logs other runtime errors with a fixed message and returns without writing; an IOException
      // is not caught and reaches the caller.
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
