package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the entry-updated value of the current entry's milestone, turned into text by
 * String.valueOf.
 */
public final class Entry_EntryMilestone_EntryUpdated extends Tag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @param out the writer to use for output.
   */
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      // Any null link in the chain means nothing is written and a warning is logged. IOException
      // from the writer propagates to the caller.
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).getEntryUpdated()));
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
