package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.query.tag.AbstractFileTag;
import com.bralatix.sdk.sdl.Scope;

/**
 The <file_parent> tag returns the parent file of the file
*/

public final class File_Parent extends AbstractFileTag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Parent( Configuration config ) {
    super( config );
  }


  /**
   * The parent lookup is deferred into the lambda so the helper applies its default error
   * handling. The declared authentication and load exceptions can still reach callers.
   */
  @Override protected final File getFile( Scope scope ) throws AuthenticationException, DocumentLoadFailedException {
    return applyLoaderWithDefaultErrorHandling( scope, () -> scope.getCurrentFile().getParent() );
  }

} // ends class
