/*
 * Writes the URL of the original behind the current entry's current published id, as built with
 * the scope's current URL generator. Failures are logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id original url /&gt;
 */

public final class Entry_CurrentPublishedId_Original_URL extends Tag {
  public Entry_CurrentPublishedId_Original_URL(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // The generator is fetched from the scope at each evaluation and handed to getURL. Its
      // result is written without String.valueOf.
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getURL(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
