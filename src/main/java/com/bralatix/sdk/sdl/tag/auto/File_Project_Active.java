package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 The <file_project_active> tag returns true if the current file's project is active.
*/

public final class File_Project_Active extends BooleanTag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Project_Active( Configuration config ) {
    super( config );
  }


  /**
   * The false argument is the fallback result, so a file or project that cannot be resolved makes
   * the tag read as false.
   */
  public final boolean isTrue( Scope scope ) {
    return isTrueWithDefaultErrorHandling( scope, () -> scope.getCurrentFile().getProject().isActive(), false );
  }

} // ends class
