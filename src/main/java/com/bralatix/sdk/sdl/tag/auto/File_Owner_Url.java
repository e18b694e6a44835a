package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_owner_url> tag returns the url of the file's owner.
*/

public final class File_Owner_Url extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Owner_Url( Configuration config ) {
    super( config );
  }


  /**
   * The owner's url is built with the scope's current url generator, and the lookup runs inside
   * the lambda under the helper's default error handling.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getOwner().getUrl( scope.getCurrentUrlGenerator() ) );
  }

} // ends class
