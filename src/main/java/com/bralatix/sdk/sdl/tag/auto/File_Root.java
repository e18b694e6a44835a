package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 The <file_root> tag returns true if the file is a root file.
*/

public final class File_Root extends BooleanTag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Root( Configuration config ) {
    super( config );
  }


  /**
   * The false argument is the fallback result, so a current file that cannot be resolved makes the
   * tag read as false.
   */
  public final boolean isTrue( Scope scope ) {
    return isTrueWithDefaultErrorHandling( scope, () -> scope.getCurrentFile().isRoot(), false );
  }

} // ends class
