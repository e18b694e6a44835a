/*
 * Writes the DOM id of the latest traction id reached from the current item, using the scope's
 * context for getLatest.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Latest_DomId extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,scope.getCurrentItem().getTractionId().getLatest(scope.getContext()).getDomId());
    } catch (java.lang.NullPointerException e) {
      // Covers a null item, traction id or latest id anywhere in the chain.
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
