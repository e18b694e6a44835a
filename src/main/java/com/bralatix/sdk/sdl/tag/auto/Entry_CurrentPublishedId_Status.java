/*
 * Writes the status of the current entry's current published id, read against the scope's context,
 * and logs instead of throwing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id status /&gt;
 */

public final class Entry_CurrentPublishedId_Status extends Tag {
  public Entry_CurrentPublishedId_Status(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // The context comes from the same scope as the entry, so the status is read for the scope
      // being rendered.
      write_if_not_null (out, String.valueOf (scope.getCurrentEntry().getCurrentPublishedId().getStatus(scope.getContext())));
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
