/*
 * Writes the upload filename of the current attachment to the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class Attachment_UploadFilename extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      // The filename is handed over as returned, so a null value is left to write_if_not_null.
      write_if_not_null(out, scope.getCurrentAttachment().getUploadFilename());
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
