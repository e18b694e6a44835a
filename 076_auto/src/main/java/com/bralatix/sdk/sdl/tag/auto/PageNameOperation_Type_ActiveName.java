/*
 * Writes the active name of the current PageNameOperation's type.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Type_ActiveName extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      // Evaluation order is lookup, cast, getType, then getActiveName; a null at any step throws a
      // NullPointerException before write_if_not_null is called.
      write_if_not_null(out,
        ((PageNameOperation)scope.getVariable("current.PageNameOperation", PageNameOperation.class))
          .getType()
          .getActiveName()
      );
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
