/*
 * Writes the display name of the project that belongs to the current entry's current published id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id project display-name /&gt;
 */

public final class Entry_CurrentPublishedId_Project_DisplayName extends Tag {

  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getProject().getDisplayName());
    } catch (NullPointerException ex) {
      // A missing entry, published id or project is logged as a missing object, and output is
      // skipped.
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
