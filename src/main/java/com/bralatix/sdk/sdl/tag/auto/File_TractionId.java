package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_tractionid> tag returns the tractionid of the file.
*/

public final class File_TractionId extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_TractionId( Configuration config ) {
    super( config );
  }


  /**
   * String.valueOf turns the traction id into text for the writer, and the lookup runs inside the
   * lambda under the helper's default error handling.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> String.valueOf( scope.getCurrentFile().getTractionId() ) );
  }

} // ends class
