/*
 * Prints the current file's local path, or nothing when there is no current file. The
 * "fullyqualify" attribute decides which form of the path is requested from the file.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.query.tag.FileTag;

/**
 * Get local file path -- if anything goes wrong, you get nothing. Really?!
 */
public final class FileLocalPath extends Tag {
    public FileLocalPath(Configuration config) {
        super(config);
    }


  private final String ATTR_FULLY_QUALIFY = "fullyqualify";

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    File cur = scope.getCurrentFile();
    // TODO: error
    if (cur == null) {
      return;
    }
    // A missing attribute falls back to false, so the non-qualified path is printed by default.
    boolean fq = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FULLY_QUALIFY, scope, null), false);
    out.print(cur.getLocalPath(fq));
  }
}
