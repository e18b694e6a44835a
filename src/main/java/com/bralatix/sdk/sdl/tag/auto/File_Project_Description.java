package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_project_description> tag returns the description of the current file's project.
*/

public final class File_Project_Description extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Project_Description( Configuration config ) {
    super( config );
  }


  /**
   * The description is resolved against the scope's context, and the lookup runs inside the lambda
   * so failures reach the helper's default error handling.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getProject().getDescription( scope.getContext() ) );
  }

} // ends class
