/*
 * Writes the original of the original behind the current entry's current published id, so it looks
 * two links back from the published id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id original original /&gt;
 */

public final class Entry_CurrentPublishedId_Original_Original extends Tag {
  public Entry_CurrentPublishedId_Original_Original(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // getOriginal runs twice here. A null from the first call turns into a NullPointerException
      // on the second and is caught below.
      write_if_not_null (out, String.valueOf (scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getOriginal()));
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
