/*
 * Writes the original id of the current entry's milestone for the current journal request as text
 * into the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_OriginalId extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // String.valueOf converts the id into text before it is handed to write_if_not_null; on a
      // thrown exception nothing is written.
      write_if_not_null(writer, String
          .valueOf(scope.getCurrentEntry()
              .getEntryMilestone(scope.getCurrentJournalRequest())
              .getOriginalId()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
