package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_path> tag returns the path of the file.
*/

public final class File_Path extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Path( Configuration config ) {
    super( config );
  }


  /**
   * The path is read inside the lambda, so a missing current file reaches the helper's default
   * error handling rather than escaping from eval.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getPath() );
  }

} // ends class
