/*
 * Writes, as text, the comment volume of the scope's current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class CJournalRequest_CommentVolume extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null(out, String.valueOf(scope.getCurrentJournalRequest().getCommentVolume()));
    } catch (NullPointerException exc) {
      // A scope without a current journal request ends here and the tag writes nothing.
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
