/*
 * Writes the status of the current attachment's traction id, resolved against the scope's context,
 * as text to the output, or logs a warning instead if the chain is broken or evaluation throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_TractionId_Status extends Tag {
  public Attachment_TractionId_Status(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      // String.valueOf turns the status into text before it is written, whatever its type.
      write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getTractionId().getStatus(scope.getContext())));
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
