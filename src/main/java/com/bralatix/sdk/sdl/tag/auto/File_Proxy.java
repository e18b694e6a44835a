package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.query.tag.AbstractProxyTag;
import com.bralatix.sdk.sdl.Scope;

/**
 The <file_proxy> tag returns the proxy associated with current file.
*/

public final class File_Proxy extends AbstractProxyTag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Proxy( Configuration config ) {
    super( config );
  }


  /**
   * The null argument is the fallback result, so this returns null when the lookup fails.
   */
  @Override protected final Proxy getProxy( Scope scope ) {
    return getObjectWithDefaultErrorHandling( scope, () -> scope.getCurrentFile().getProxy(), null );
  }

} // ends class
