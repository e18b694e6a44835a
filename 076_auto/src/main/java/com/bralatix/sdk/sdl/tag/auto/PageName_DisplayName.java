/*
 * Writes the display name of the scope's "current.PageName" object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_DisplayName extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      write_if_not_null(out,
        ((PageName)scope.getVariable("current.PageName", PageName.class))
          .getDisplayName()
      );
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      // Other runtime errors, such as a ClassCastException when the variable holds a different
      // type, are logged and the tag writes nothing.
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
