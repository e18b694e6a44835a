/*
 * Writes the URL of the current attachment's traction id itself, not of its project, using the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_TractionId_URL extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, scope.getCurrentAttachment().getTractionId().getURL(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      // Unexpected runtime errors are logged and eval returns without rethrowing.
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
