/*
 * Writes the name of the original behind the current entry's current published id, and logs a
 * warning if the chain cannot be resolved.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id original name /&gt;
 */

public final class Entry_CurrentPublishedId_Original_Name extends Tag {
  public Entry_CurrentPublishedId_Original_Name(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // The name goes to write_if_not_null as returned, without the String.valueOf conversion that
      // the id and type tags apply.
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getName());
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
