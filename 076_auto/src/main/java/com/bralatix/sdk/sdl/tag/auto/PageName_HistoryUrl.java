/*
 * Writes the history URL of the scope's "current.PageName", built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_HistoryUrl extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      // Both the PageName lookup and the generator fetch run inside the try, so a runtime failure
      // in either is logged rather than propagated.
      write_if_not_null(out,
        ((PageName)scope.getVariable("current.PageName", PageName.class))
          .getHistoryUrl(scope.getCurrentUrlGenerator())
      );
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
