package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the current draft id of the current entry's milestone as text via String.valueOf.
 */
public final class Entry_EntryMilestone_CurrentDraftId extends Tag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @param out the writer to use for output.
   */
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      // A null entry or milestone means nothing is written. IOException from the writer propagates
      // to the caller and is not swallowed.
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).getCurrentDraftId()));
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
