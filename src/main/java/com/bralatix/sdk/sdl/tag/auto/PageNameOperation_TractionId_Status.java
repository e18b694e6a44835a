/*
 * Tag that writes the status of the current PageNameOperation's TractionId, computed against the
 * scope's context. It reads the "current.PageNameOperation" scope variable, follows it to its
 * TractionId, and writes the status as text, logging runtime failures rather than propagating
 * them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the TractionId's status in the scope's context, converted to text. Missing objects are
 * logged and produce no output.
 */
public final class PageNameOperation_TractionId_Status extends Tag {
  public PageNameOperation_TractionId_Status(Configuration configuration) {
      super(configuration);
  }


  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      write_if_not_null(out,
        String.valueOf(scope.getVariable("current.PageNameOperation", PageNameOperation.class)
          .getTractionId()
          .getStatus(scope.getContext())
        )
      );
    } catch (NullPointerException ex) {
      // NullPointerException is caught before RuntimeException, its superclass, or this handler
      // would be unreachable.
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
