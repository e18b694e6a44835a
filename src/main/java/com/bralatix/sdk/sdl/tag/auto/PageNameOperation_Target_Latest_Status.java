/*
 * Writes the status of the latest version of the current PageNameOperation's target as text; both
 * getLatest and getStatus take the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Latest_Status extends Tag {
  public PageNameOperation_Target_Latest_Status(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getLatest(scope.getContext()).getStatus(scope.getContext())));
    } catch (final java.lang.NullPointerException e) {
      // Catch order matters: NullPointerException is a RuntimeException, so it must be listed
      // first to be reported as a missing object.
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
