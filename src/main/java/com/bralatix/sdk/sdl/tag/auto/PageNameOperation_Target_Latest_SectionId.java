/*
 * Writes the section id of the latest version of the current PageNameOperation's target, passing
 * getSectionId's result to write_if_not_null without String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Latest_SectionId extends Tag {
  public PageNameOperation_Target_Latest_SectionId(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getLatest(scope.getContext()).getSectionId());
    } catch (final java.lang.NullPointerException e) {
      // Nulls along the chain, from getTarget or from getLatest, surface here as a
      // NullPointerException and are logged as a missing object rather than as an unexpected
      // error.
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
