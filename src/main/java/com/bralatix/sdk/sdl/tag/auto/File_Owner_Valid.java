package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 The <file_owner_valid> tag returns true if the file's owner is valid.
*/

public final class File_Owner_Valid extends BooleanTag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Owner_Valid( Configuration config ) {
    super( config );
  }


  /**
   * The false argument is the fallback result, so a file or owner that cannot be resolved makes
   * the tag read as false.
   */
  public final boolean isTrue( Scope scope ) {
    return isTrueWithDefaultErrorHandling( scope, () -> scope.getCurrentFile().getOwner().isValid(), false );
  }

} // ends class
