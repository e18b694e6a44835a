/*
 * Writes the status of the current entry's milestone for the current journal request, converted to
 * text, into the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_Status extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // String.valueOf gives the status value's text form; exceptions in the chain are logged and
      // the write is skipped.
      write_if_not_null(writer, String
          .valueOf(scope.getCurrentEntry()
              .getEntryMilestone(scope.getCurrentJournalRequest())
              .getStatus()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
