/*
 * Writes the fqid of the current item's traction id to the output, as String.valueOf renders it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Fqid extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope.getCurrentItem().getTractionId().getFqid()));
    } catch (java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      // Other runtime failures are logged with the generic tag message and are not rethrown.
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
