package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the display type of the current entry's milestone, passed directly to write_if_not_null.
 */
public final class Entry_EntryMilestone_DisplayType extends Tag {

  /**
   * Evaluation method.
   *
   * @param scope the current processing scope.
   * @param out the writer to use for output.
   */
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      // Any null link in this chain is logged as a missing object. IOException from the writer is
      // not caught here.
      write_if_not_null(out, scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).getDisplayType());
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
