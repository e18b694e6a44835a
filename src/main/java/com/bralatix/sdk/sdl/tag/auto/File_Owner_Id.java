package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_owner_id> tag returns the id of the file's owner.
*/

public final class File_Owner_Id extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Owner_Id( Configuration config ) {
    super( config );
  }


  /**
   * String.valueOf turns the id into text for the writer, and the lookup runs inside the lambda
   * under the helper's default error handling.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> String.valueOf( scope.getCurrentFile().getOwner().getId() ) );
  }

} // ends class
