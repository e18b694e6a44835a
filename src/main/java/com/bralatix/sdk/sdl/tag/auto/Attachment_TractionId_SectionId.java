/*
 * Writes the section id of the current attachment's traction id to the output through
 * write_if_not_null, or logs a warning instead if the chain is broken or evaluation throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_TractionId_SectionId extends Tag {
  public Attachment_TractionId_SectionId(Configuration configuration) {
      super(configuration);
  }

  /**
   * IOException is a checked exception rather than a RuntimeException, so it escapes both catch
   * clauses and reaches the caller.
   */
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, scope.getCurrentAttachment().getTractionId().getSectionId());
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
