/*
 * Writes the key of the project that belongs to the current entry's current published id, as
 * returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id project key /&gt;
 */

public final class Entry_CurrentPublishedId_Project_Key extends Tag {

  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getProject().getKey());
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      // Failures other than a null link are logged with a generic message and swallowed.
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
