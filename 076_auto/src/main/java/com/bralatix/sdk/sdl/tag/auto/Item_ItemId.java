/*
 * Writes the current item's item id, converted with String.valueOf, to the output, and logs lookup
 * failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_ItemId extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope.getCurrentItem().getItemId()));
    } catch (java.lang.NullPointerException e) {
      // A null current item triggers this path, and no output is produced.
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
