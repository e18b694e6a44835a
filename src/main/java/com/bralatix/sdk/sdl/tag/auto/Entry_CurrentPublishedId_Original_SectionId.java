/*
 * Writes the section id of the original behind the current entry's current published id, and logs
 * a warning when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id original section-id /&gt;
 */

public final class Entry_CurrentPublishedId_Original_SectionId extends Tag {
  public Entry_CurrentPublishedId_Original_SectionId(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getSectionId());
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      // Any runtime failure other than a null, such as one thrown inside a getter, is logged with
      // a generic message, and evaluation ends there.
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
