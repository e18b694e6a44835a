/*
 * Writes the URL of the current attachment, built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_URL extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, scope.getCurrentAttachment().getURL(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException exc) {
      // A scope with no current attachment ends here and is logged as a missing object.
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
