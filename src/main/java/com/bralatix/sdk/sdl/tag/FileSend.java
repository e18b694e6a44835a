/*
 * Registers the scope's current file with the context's include manager so it goes into the
 * response, or only logs a warning when no file is current; eval relies on the overridable
 * getFileInfo for the lookup.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Registers the current file to be included in the response.
 */
public class FileSend extends Tag {
    public FileSend(Configuration config) {
        super(config);
    }


  @Override
  public final void eval(Scope scope, PrintWriter out) {
    final FileInfo file = getFileInfo(scope);
    // Null means the warning was already logged, so nothing is registered.
    if ( file == null ) return;
    scope.getContext().getIncludeManager().registerFileInResponse(file);
  }

  protected FileInfo getFileInfo(Scope scope) {
    final File file = scope.getCurrentFile();
    if ( file == null ) {
      logMissingObjectWarning(scope, File.class);
      return null;
    }
    return file;
  }
  
}
