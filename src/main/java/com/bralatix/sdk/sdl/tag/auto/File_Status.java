package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_status> tag returns the status code of the file.
*/

public final class File_Status extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Status( Configuration config ) {
    super( config );
  }


  /**
   * String.valueOf writes the raw status code as text. The display name tag gives the readable
   * form of the same status.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> String.valueOf( scope.getCurrentFile().getStatus() ) );
  }

} // ends class
