/*
 * Writes the version comment of the current attachment to the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_VersionComment extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, scope.getCurrentAttachment().getVersionComment());
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      // Other runtime errors from getVersionComment or the write are logged with a generic message
      // and not rethrown.
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
