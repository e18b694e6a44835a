/*
 * Writes the name of the project that belongs to the current entry's current published id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id project name /&gt;
 */

public final class Entry_CurrentPublishedId_Project_Name extends Tag {

  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getProject().getName());
    } catch (NullPointerException ex) {
      // A null anywhere along the entry, published id or project lands here, and the warning
      // replaces the output.
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
