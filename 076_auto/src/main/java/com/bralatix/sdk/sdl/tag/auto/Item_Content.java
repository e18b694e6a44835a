/*
 * Writes the current item's content to the output, and logs instead of throwing when the item or
 * content lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_Content extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,scope.getCurrentItem().getContent());
    } catch (java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      // Catches runtime errors other than null references, so eval still returns normally.
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
