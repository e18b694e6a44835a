/*
 * Writes whatever the current item's getContentHtmlText returns to the output; a null item or a
 * lookup error is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class Item_ContentHtmlText extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,scope.getCurrentItem().getContentHtmlText());
    } catch (java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
