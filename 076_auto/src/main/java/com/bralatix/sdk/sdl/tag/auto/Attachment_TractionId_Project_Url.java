/*
 * Writes the URL of the current attachment's traction-id project, built from the scope's current
 * URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_TractionId_Project_Url extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, scope.getCurrentAttachment().getTractionId().getProject().getUrl(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      // Runtime errors other than null dereferences are logged with a fixed message and swallowed,
      // so eval returns normally.
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
