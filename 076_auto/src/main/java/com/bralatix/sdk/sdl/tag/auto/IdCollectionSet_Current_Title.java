/*
 * Writes the title of the current collection set's current element to the output, and logs
 * failures rather than throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class IdCollectionSet_Current_Title extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,scope.getCurrentCollectionSet().getCurrent().getTitle());
    } catch (java.lang.NullPointerException e) {
      // This catch must come before the RuntimeException one: NullPointerException is a
      // RuntimeException, so the broader catch would otherwise make it unreachable.
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
