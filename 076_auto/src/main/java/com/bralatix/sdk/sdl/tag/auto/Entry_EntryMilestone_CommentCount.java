package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the comment count of the current entry's milestone, converted to text with
 * String.valueOf.
 */
public final class Entry_EntryMilestone_CommentCount extends Tag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @param out the writer to use for output.
   */
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      // If any link in the chain is null, nothing is written and only a warning is logged.
      // IOException from the writer is not caught and reaches the caller.
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).getCommentCount()));
    }
    catch (NullPointerException e) {
      // missing object
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e) {
      // unexpected error
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
