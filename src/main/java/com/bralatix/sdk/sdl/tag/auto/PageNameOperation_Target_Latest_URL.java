/*
 * Writes the URL of the latest version of the current PageNameOperation's target, built with the
 * scope's current URL generator rather than its context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Latest_URL extends Tag {
  public PageNameOperation_Target_Latest_URL(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      // Two different scope values feed this chain: the context for choosing the latest version
      // and the current URL generator for getURL.
      write_if_not_null(out,scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
    } catch (final java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
