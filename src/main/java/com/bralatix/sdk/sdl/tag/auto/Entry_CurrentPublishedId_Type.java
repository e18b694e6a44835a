/*
 * Writes the type of the current entry's current published id, converted with String.valueOf, and
 * logs a warning when the entry or id is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id type /&gt;
 */

public final class Entry_CurrentPublishedId_Type extends Tag {
  public Entry_CurrentPublishedId_Type(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, String.valueOf (scope.getCurrentEntry().getCurrentPublishedId().getType()));
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      // Runtime failures other than nulls get the generic message, and nothing more is done for
      // this tag.
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
