/*
 * Writes the latest traction id as text; it is obtained from the current item's traction id using
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Latest extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      // String.valueOf writes a null result of getLatest as the text "null" rather than logging
      // it.
      write_if_not_null(out,String.valueOf(scope.getCurrentItem().getTractionId().getLatest(scope.getContext())));
    } catch (java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
