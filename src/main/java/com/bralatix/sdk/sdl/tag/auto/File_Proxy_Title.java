package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 The <file_proxy_title> tag returns the title of the current file's proxy.
*/

public final class File_Proxy_Title extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Proxy_Title( Configuration config ) {
    super( config );
  }


  /**
   * The title is read inside the lambda, so a missing file or proxy is left to the helper's
   * default error handling instead of escaping.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getProxy().getTitle() );
  }

} // ends class
