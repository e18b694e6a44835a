/*
 * Writes the type of the original behind the current entry's current published id, converted to
 * text, and logs a warning when the chain cannot be walked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id original type /&gt;
 */

public final class Entry_CurrentPublishedId_Original_Type extends Tag {
  public Entry_CurrentPublishedId_Original_Type(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // Unlike the name and section-id tags, the type is passed through String.valueOf before the
      // write.
      write_if_not_null (out, String.valueOf (scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getType()));
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
