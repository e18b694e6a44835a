/*
 * Writes the project URL for the current entry's current published id, built with the scope's
 * current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id project url /&gt;
 */

public final class Entry_CurrentPublishedId_Project_Url extends Tag {

  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getProject().getUrl(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException ex) {
      // Also reached when the scope has no current entry, since every call here chains from it.
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
