/*
 * Writes the path of the current entry's milestone for the current journal request into the
 * template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_Path extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // The path is passed straight through, without String.valueOf; a failure anywhere in the
      // lookup skips the write and only logs a warning.
      write_if_not_null(writer, scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getPath());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
