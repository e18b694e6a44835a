/*
 * Writes the permalink of the current attachment's traction-id project, built with the scope's
 * current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_TractionId_Project_Permalink extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      // The URL generator is fetched only after the project is resolved, because Java evaluates
      // the receiver chain before the argument.
      write_if_not_null(out, scope.getCurrentAttachment().getTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
