package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the plain id from the current item's id object as text.
 */
public final class Item_TractionId_Id extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      // A null item or id writes nothing, but a null id value becomes the text "null".
      write_if_not_null(out,String.valueOf(scope.getCurrentItem().getTractionId().getId()));
    } catch (java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
