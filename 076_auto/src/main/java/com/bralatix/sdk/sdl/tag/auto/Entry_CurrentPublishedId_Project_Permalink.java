/*
 * Writes the project permalink for the current entry's current published id, built with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry current-published-id project permalink /&gt;
 */

public final class Entry_CurrentPublishedId_Project_Permalink extends Tag {

  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      // The generator is fetched from the scope on each evaluation; the tag holds no field for it.
      write_if_not_null (out, scope.getCurrentEntry().getCurrentPublishedId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException ex) {
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
