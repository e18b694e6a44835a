package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;

import java.io.PrintWriter;

/**
 The <file_proxy_documentid> tag returns the documentid of the current file's proxy.
*/

public final class File_Proxy_DocumentId extends Tag {
  /**
   Constructor.
   @param config the configuration
  */
  public File_Proxy_DocumentId( Configuration config ) {
    super( config );
  }


  /**
   * The document id is resolved against the SearchEngine currently in scope.
   */
  public final void eval( Scope scope, PrintWriter writer ) {
    writeNonEmptyWithDefaultErrorHandling( scope, writer, () -> scope.getCurrentFile().getProxy().getDocumentId( scope.getCurrent( SearchEngine.class ) ) );
  }

} // ends class
