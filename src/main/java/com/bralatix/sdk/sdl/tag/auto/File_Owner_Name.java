package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_owner_name> tag returns the name of the file's owner.
*/

public final class File_Owner_Name extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Owner_Name( Configuration config ) {
    super( config );
  }


  /**
   * The lookup runs inside the lambda, so a missing file or owner reaches the helper's default
   * error handling instead of escaping from eval.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getOwner().getName() );
  }

} // ends class
