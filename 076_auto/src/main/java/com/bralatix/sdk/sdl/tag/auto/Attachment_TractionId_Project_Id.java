/*
 * Writes, as text, the id of the project of the current attachment's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_TractionId_Project_Id extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      // String.valueOf turns the id into text first, so write_if_not_null is never handed a null
      // reference here.
      write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getTractionId().getProject().getId()));
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
