/*
 * Writes the local name of the current PageNameOperation's type, taken from the scope variable
 * "current.PageNameOperation".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Type_LocalName extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      write_if_not_null(out,
        ((PageNameOperation)scope.getVariable("current.PageNameOperation", PageNameOperation.class))
          .getType()
          .getLocalName()
      );
    } catch (NullPointerException ex) {
      // Covers both an operation missing from the scope and one whose type is null; either way the
      // tag writes nothing.
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
