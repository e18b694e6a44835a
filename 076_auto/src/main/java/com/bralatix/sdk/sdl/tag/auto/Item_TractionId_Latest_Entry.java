/*
 * Writes the entry of the current item's latest traction id, rendered with String.valueOf, to the
 * output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_TractionId_Latest_Entry extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope.getCurrentItem().getTractionId().getLatest(scope.getContext()).getEntry()));
    } catch (java.lang.NullPointerException e) {
      // A null latest id throws on getEntry, so it is logged as missing rather than written.
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
