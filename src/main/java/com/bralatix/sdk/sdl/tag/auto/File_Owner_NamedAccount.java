package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 The <file_owner_namedaccount> tag returns true if the file's owner is a named account.
*/

public final class File_Owner_NamedAccount extends BooleanTag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Owner_NamedAccount( Configuration config ) {
    super( config );
  }


  /**
   * The false argument is the result the helper falls back on, so the tag reads as false when the
   * lookup fails.
   */
  public final boolean isTrue( Scope scope ) {
    return isTrueWithDefaultErrorHandling( scope, () -> scope.getCurrentFile().getOwner().isNamedAccount(), false );
  }

} // ends class
