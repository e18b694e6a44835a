package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_url> tag returns the full url of the file.
*/

public final class File_URL extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_URL( Configuration config ) {
    super( config );
  }


  /**
   * The full url is built with the scope's current url generator, and the lookup runs inside the
   * lambda under the helper's default error handling.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getURL( scope.getCurrentUrlGenerator() ) );
  }

} // ends class
