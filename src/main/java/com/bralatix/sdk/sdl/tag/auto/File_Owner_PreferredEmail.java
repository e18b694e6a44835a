package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_owner_preferredemail> tag returns the preferred email of the file's owner.
*/

public final class File_Owner_PreferredEmail extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Owner_PreferredEmail( Configuration config ) {
    super( config );
  }


  /**
   * The preferred email is resolved against the scope's context, and the lookup runs inside the
   * lambda so failures reach the helper's default error handling.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getOwner().getPreferredEmail( scope.getContext() ) );
  }

} // ends class
