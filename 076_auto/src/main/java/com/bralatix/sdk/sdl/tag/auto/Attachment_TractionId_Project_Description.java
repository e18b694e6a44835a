/*
 * Writes to the tag output the description, in the scope's context, of the project behind the
 * current attachment's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_TractionId_Project_Description extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, scope.getCurrentAttachment().getTractionId().getProject().getDescription(scope.getContext()));
    } catch (NullPointerException exc) {
      // Any null link in the chain, or a NullPointerException thrown inside getDescription, is
      // logged here and eval returns normally.
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
