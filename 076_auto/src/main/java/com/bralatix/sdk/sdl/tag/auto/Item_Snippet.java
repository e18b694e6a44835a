/*
 * Writes the current item's snippet to the output writer; nothing is written when the item lookup
 * throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_Snippet extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,scope.getCurrentItem().getSnippet());
    } catch (java.lang.NullPointerException e) {
      // Covers a null current item, and logs the warning against this scope.
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
