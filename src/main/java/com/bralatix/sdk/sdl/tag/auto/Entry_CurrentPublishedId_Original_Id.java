/*
 * Writes the id of the original behind the current entry's current published id, and logs a
 * warning instead of failing the render when the lookup breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id original id /&gt;
 */

public final class Entry_CurrentPublishedId_Original_Id extends Tag {
  public Entry_CurrentPublishedId_Original_Id(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, String.valueOf (scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getId()));
    } catch (NullPointerException ex) {
      // A null from any getter in the chain lands here. This catch must come before the
      // RuntimeException one, because Java rejects a catch that the one above it already covers.
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
