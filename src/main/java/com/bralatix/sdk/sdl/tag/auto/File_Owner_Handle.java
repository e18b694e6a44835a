package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_owner_handle> tag returns the handle of the file's owner.
*/

public final class File_Owner_Handle extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Owner_Handle( Configuration config ) {
    super( config );
  }


  /**
   * The whole lookup chain runs inside the lambda, so a missing file or owner is handled by the
   * helper's default error handling rather than escaping eval.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getOwner().getHandle() );
  }

} // ends class
