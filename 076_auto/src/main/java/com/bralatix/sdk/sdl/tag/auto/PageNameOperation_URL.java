/*
 * Writes the URL of the current PageNameOperation itself, built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_URL extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      // The URL generator is fetched from the scope on each evaluation, so the written URL follows
      // whatever generator the scope holds at that moment.
      write_if_not_null(out,
        ((PageNameOperation)scope.getVariable("current.PageNameOperation", PageNameOperation.class))
          .getURL(scope.getCurrentUrlGenerator())
      );
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
