package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_project_permalink> tag returns the permalink of the current file's project.
*/

public final class File_Project_Permalink extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Project_Permalink( Configuration config ) {
    super( config );
  }


  /**
   * The permalink is built with the scope's current url generator, and the lookup runs inside the
   * lambda so failures reach the helper's default error handling.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getProject().getPermalink( scope.getCurrentUrlGenerator() ) );
  }

} // ends class
