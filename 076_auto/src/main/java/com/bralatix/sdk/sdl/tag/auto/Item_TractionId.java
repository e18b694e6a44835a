/*
 * Writes the current item's traction id to the output, in the text form that String.valueOf gives
 * it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      // String.valueOf turns a null traction id into the text "null", so a null id is written
      // rather than raising the missing-object warning.
      write_if_not_null(out,String.valueOf(scope.getCurrentItem().getTractionId()));
    } catch (java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
