package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_proxy_typename> tag returns the typename of the current file's proxy.
*/

public final class File_Proxy_TypeName extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Proxy_TypeName( Configuration config ) {
    super( config );
  }


  /**
   * The type name is read inside the lambda, so a missing file or proxy reaches the helper's
   * default error handling instead of escaping.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getProxy().getTypeName() );
  }

} // ends class
