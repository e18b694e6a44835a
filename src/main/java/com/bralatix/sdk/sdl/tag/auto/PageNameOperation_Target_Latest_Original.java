/*
 * Writes the result of getOriginal called on the latest version of the current PageNameOperation's
 * target, turned into text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Latest_Original extends Tag {
  public PageNameOperation_Target_Latest_Original(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getLatest(scope.getContext()).getOriginal()));
    } catch (final java.lang.NullPointerException e) {
      // Logs a warning instead of letting the NullPointerException leave eval when any step yields
      // null, for example a null target or a null latest version.
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
