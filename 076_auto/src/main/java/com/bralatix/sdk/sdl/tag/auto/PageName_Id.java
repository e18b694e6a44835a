/*
 * Writes the id of the scope's "current.PageName" object as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_Id extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      // String.valueOf converts the id to text; an absent PageName never gets that far, because
      // calling getId on null throws a NullPointerException first.
      write_if_not_null(out,
        String.valueOf(((PageName)scope.getVariable("current.PageName", PageName.class))
          .getId()
        )
      );
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
