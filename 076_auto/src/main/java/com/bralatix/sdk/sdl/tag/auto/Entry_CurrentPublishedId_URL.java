/*
 * Writes the URL of the current entry's current published id, built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id url /&gt;
 */

public final class Entry_CurrentPublishedId_URL extends Tag {

  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getURL(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException ex) {
      // A missing entry or published id ends here with a warning and no output.
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
