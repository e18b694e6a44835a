/*
 * SDL tag that writes the section id of the current.PageNameOperation variable's traction id to
 * the output writer, passing it through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_SectionId extends Tag {
  public PageNameOperation_TractionId_SectionId(Configuration configuration) {
      super(configuration);
  }


  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      write_if_not_null(out,
        scope.getVariable("current.PageNameOperation", PageNameOperation.class)
          .getTractionId()
          .getSectionId()
      );
    } catch (NullPointerException ex) {
      // If a link before the section id is null, the exception is thrown before write_if_not_null
      // runs, so nothing reaches the writer and only the missing-object warning is logged.
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
