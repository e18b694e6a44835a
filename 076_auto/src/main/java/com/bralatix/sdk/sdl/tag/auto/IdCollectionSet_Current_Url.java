/*
 * Writes the URL of the current collection set's current element to the output writer; the URL
 * comes from the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;
import java.io.PrintWriter;

public final class IdCollectionSet_Current_Url extends com.bralatix.sdk.sdl.Tag  {

  public final void eval( final com.bralatix.sdk.sdl.Scope scope , final PrintWriter out ) throws IOException {
    try {
      write_if_not_null(out,scope.getCurrentCollectionSet().getCurrent().getUrl(scope.getCurrentUrlGenerator()));
    } catch (java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      // Other runtime failures are logged with a generic message and swallowed, so the exception
      // never leaves eval.
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }  
}
