package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_uploadfilename> tag returns the uploaded filename of the file.
*/

public final class File_UploadFilename extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_UploadFilename( Configuration config ) {
    super( config );
  }


  /**
   * The uploaded filename is read inside the lambda, so a missing current file reaches the
   * helper's default error handling instead of escaping.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getUploadFilename() );
  }

} // ends class
