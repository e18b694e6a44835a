package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_project_displayname> tag returns the display name of the current file's project.
*/

public final class File_Project_DisplayName extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Project_DisplayName( Configuration config ) {
    super( config );
  }


  /**
   * The display name is read inside the lambda, so a missing file or project reaches the helper's
   * default error handling instead of escaping.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getProject().getDisplayName() );
  }

} // ends class
