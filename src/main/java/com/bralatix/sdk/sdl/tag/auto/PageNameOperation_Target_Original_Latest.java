/*
 * Writes what getLatest returns for the original of the current PageNameOperation's target,
 * rendered as text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Original_Latest extends Tag {
  public PageNameOperation_Target_Original_Latest(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      // Goes from target to original first and only then asks for the latest, with the scope's
      // context; the Latest_Original tag walks the same two steps in reverse order.
      write_if_not_null(out,String.valueOf(scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getOriginal().getLatest(scope.getContext())));
    } catch (final java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
