/*
 * Writes the entries URL of the current collection set's current element, built with the scope's
 * current URL generator, to the page output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class IdCollectionSet_Current_EntriesUrl extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,scope.getCurrentCollectionSet().getCurrent().getEntriesUrl(scope.getCurrentUrlGenerator()));
    } catch (java.lang.NullPointerException e) {
      // A null anywhere along the getter chain ends here and is logged, and nothing is written.
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
