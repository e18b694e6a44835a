package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_stylename> tag returns the stylename of the file.
*/

public final class File_StyleName extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_StyleName( Configuration config ) {
    super( config );
  }


  /**
   * The style name is read inside the lambda, so a missing current file reaches the helper's
   * default error handling instead of escaping.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getStyleName() );
  }

} // ends class
