/*
 * Writes the name of the current page-name operation's target itself, not of its latest version,
 * passing it to write_if_not_null without String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Name extends Tag {
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getName());
    } catch (final java.lang.NullPointerException e) {
      // A null operation or target throws here before anything is written.
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
