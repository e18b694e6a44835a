/*
 * Prints the permissions encoding of the scope's current file to the writer, or logs a
 * missing-file warning and prints nothing when the scope has no current file.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Gets the encoding for the current file permissions.
 * 
 * <code>
 * &lt;file.permissions.encoding>
 * </code>
 * 
 */
public final class FilePermissionsEncodingTag extends Tag {
    public FilePermissionsEncodingTag(Configuration config) {
        super(config);
    }


  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    final File file = scope.getCurrentFile();
    if ( file == null ) {
      logMissingObjectWarning(scope, File.class);
    } else {
      // Only the encoding value is written, with no separator or newline after it.
      out.print(file.getPermissions().getEncoding());
    }
  }

}
