package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_proxy_id> tag returns the id of the current file's proxy.
*/

public final class File_Proxy_Id extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Proxy_Id( Configuration config ) {
    super( config );
  }


  /**
   * The proxy id is read inside the lambda, so a missing file or proxy reaches the helper's
   * default error handling instead of escaping.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getProxy().getId() );
  }

} // ends class
