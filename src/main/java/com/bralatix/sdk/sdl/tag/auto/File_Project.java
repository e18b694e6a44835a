package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 The <file_project> tag returns the project that contains the current file.
*/

public final class File_Project extends AbstractProjectTag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Project( Configuration config ) {
    super( config );
  }


  /**
   * The null argument is the fallback result, so this returns null when the lookup fails.
   */
  @Override protected final Project getProject( Scope scope ) {
    return getObjectWithDefaultErrorHandling( scope, () -> scope.getCurrentFile().getProject(), null );
  }

} // ends class
