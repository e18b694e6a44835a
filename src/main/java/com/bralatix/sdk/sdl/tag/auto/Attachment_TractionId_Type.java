/*
 * Writes the type of the current attachment's traction id as text, or logs a warning instead when
 * a link is null or evaluation throws; unlike the status tag, it does not consult the context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_TractionId_Type extends Tag {
  public Attachment_TractionId_Type(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getTractionId().getType()));
    } catch (NullPointerException exc) {
      // Evaluation ends here with only a log entry, and since eval returns nothing, the output
      // simply lacks this value.
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
