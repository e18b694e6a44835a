/*
 * Writes the unique id of the current PageNameOperation's type as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Type_UniqueId extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      // String.valueOf is applied to the id so that whatever type getUniqueId returns can be
      // handed to write_if_not_null as text.
      write_if_not_null(out,
        String.valueOf(((PageNameOperation)scope.getVariable("current.PageNameOperation", PageNameOperation.class))
          .getType()
          .getUniqueId()
        )
      );
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
