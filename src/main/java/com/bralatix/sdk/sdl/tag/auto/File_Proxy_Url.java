package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_proxy_url> tag returns the url of the current file's proxy.
*/

public final class File_Proxy_Url extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Proxy_Url( Configuration config ) {
    super( config );
  }


  /**
   * The proxy url needs no url generator, unlike the file and project urls, and failures reach the
   * helper's default error handling.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getProxy().getUrl() );
  }

} // ends class
