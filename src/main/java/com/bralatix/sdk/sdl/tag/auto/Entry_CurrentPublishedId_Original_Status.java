/*
 * Writes the status of the original behind the current entry's current published id, read against
 * the scope's context, and logs rather than throws on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id original status /&gt;
 */

public final class Entry_CurrentPublishedId_Original_Status extends Tag {
  public Entry_CurrentPublishedId_Original_Status(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // The status lookup takes the scope's context, and String.valueOf converts its result before
      // the write.
      write_if_not_null (out, String.valueOf (scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getStatus(scope.getContext())));
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
