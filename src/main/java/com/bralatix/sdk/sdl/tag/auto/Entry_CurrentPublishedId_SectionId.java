/*
 * Writes the section id of the current entry's current published id itself, without going through
 * its original, and logs on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id section-id /&gt;
 */

public final class Entry_CurrentPublishedId_SectionId extends Tag {
  public Entry_CurrentPublishedId_SectionId(Configuration configuration) {
      super(configuration);
  }


  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // The chain is one link shorter than in the Original_SectionId tag, so a missing original
      // cannot cause a warning here.
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getSectionId());
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
