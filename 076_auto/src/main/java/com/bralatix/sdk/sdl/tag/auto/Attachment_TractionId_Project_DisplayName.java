/*
 * Writes the display name of the project reached from the current attachment through its traction
 * id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_TractionId_Project_DisplayName extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, scope.getCurrentAttachment().getTractionId().getProject().getDisplayName());
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      // Other runtime failures are logged with a generic message; an IOException is not caught and
      // reaches the caller.
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
