package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_statusdisplayname> tag returns the display name of the file's status.
*/

public final class File_StatusDisplayName extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_StatusDisplayName( Configuration config ) {
    super( config );
  }


  /**
   * The readable status name is read inside the lambda, so a missing current file reaches the
   * helper's default error handling instead of escaping.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getStatusDisplayName() );
  }

} // ends class
