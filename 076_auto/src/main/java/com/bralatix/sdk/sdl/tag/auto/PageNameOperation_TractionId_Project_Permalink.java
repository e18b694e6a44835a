/*
 * Writes the project's permalink for the current PageNameOperation's traction id, built with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Project_Permalink extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      write_if_not_null(out,
        ((PageNameOperation)scope.getVariable("current.PageNameOperation", PageNameOperation.class))
          .getTractionId()
          .getProject()
          .getPermalink(scope.getCurrentUrlGenerator())
      );
    } catch (NullPointerException ex) {
      // This catch must come before the RuntimeException catch, because NullPointerException is a
      // subclass of it. The reverse order would make this handler unreachable, which Java rejects
      // at compile time.
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
