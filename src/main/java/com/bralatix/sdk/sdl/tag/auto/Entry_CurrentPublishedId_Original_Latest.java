/*
 * Writes the latest value of the original behind the current entry's current published id, and
 * logs any failure rather than throwing it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id original latest /&gt;
 */

public final class Entry_CurrentPublishedId_Original_Latest extends Tag {
  public Entry_CurrentPublishedId_Original_Latest(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // getLatest is the only call in this chain that takes the scope's context. String.valueOf
      // turns its result into text before it is written.
      write_if_not_null (out, String.valueOf (scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getLatest(scope.getContext())));
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
