package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.query.tag.FileTag;

/**
 * Get the file permission list for the current file -- if anything goes wrong, you get nothing. Really?!
 */
public final class FilePermissions extends Tag {
    public FilePermissions(Configuration config) {
        super(config);
    }


  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    File file = scope.getCurrentFile();
    // TODO: error
    if (file == null) {
      return;
    }
    // Prints the permission encoding for the current context's view of the file.
    out.print(file.getPermissions().getEncoding());
  }
}
