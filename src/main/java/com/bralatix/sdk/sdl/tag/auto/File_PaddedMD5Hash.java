package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_paddedmd5hash> tag returns the padded md5 hash of the file.
*/

public final class File_PaddedMD5Hash extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_PaddedMD5Hash( Configuration config ) {
    super( config );
  }


  /**
   * The hash comes from the current file inside the lambda, so any failure in the lookup is left
   * to the helper's default error handling.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getPaddedMD5Hash() );
  }

} // ends class
