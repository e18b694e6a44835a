package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 The <file_published> tag returns true if the current file is published.
*/

public final class File_Published extends BooleanTag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Published( Configuration config ) {
    super( config );
  }


  /**
   * The false argument is the fallback result, so a current file that cannot be resolved makes the
   * tag read as false.
   */
  public final boolean isTrue( Scope scope ) {
    return isTrueWithDefaultErrorHandling( scope, () -> scope.getCurrentFile().isPublished(), false );
  }

} // ends class
