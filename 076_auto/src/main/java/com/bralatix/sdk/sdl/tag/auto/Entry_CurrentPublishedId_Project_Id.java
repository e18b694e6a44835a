/*
 * Writes, as text, the id of the project that belongs to the current entry's current published id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id project id /&gt;
 */

public final class Entry_CurrentPublishedId_Project_Id extends Tag {

  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // String.valueOf makes the id into text before write_if_not_null sees it.
      write_if_not_null (out, String.valueOf (scope.getCurrentEntry().getCurrentPublishedId().getProject().getId()));
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
