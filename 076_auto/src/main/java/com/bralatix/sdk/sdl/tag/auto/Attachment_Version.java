/*
 * Writes the current attachment's version, turned into text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_Version extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getVersion()));
    } catch (NullPointerException exc) {
      // A missing current attachment is logged here instead of a version being written.
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
