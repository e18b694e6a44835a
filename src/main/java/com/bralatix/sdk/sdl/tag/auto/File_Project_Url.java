package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_project_url> tag returns the url of the current file's project.
*/

public final class File_Project_Url extends Tag  {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Project_Url( Configuration config ) {
    super( config );
  }


  /**
   * The optional type attribute defaults to null when absent and is passed along with the current
   * url generator to build the project's url.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getProject().getUrl( scope.getCurrentUrlGenerator(), getAttributeValue( "type", scope, null ) ) );
  }

} // ends class
