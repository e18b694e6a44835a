/*
 * Writes the default comment title of the scope's current entry, passed to write_if_not_null as
 * returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry default-comment-title /&gt;
 */

public final class Entry_DefaultCommentTitle extends Tag {

  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, scope.getCurrentEntry().getDefaultCommentTitle());
    } catch (NullPointerException ex) {
      // A scope with no current entry is logged here as a missing object, and nothing is written.
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
