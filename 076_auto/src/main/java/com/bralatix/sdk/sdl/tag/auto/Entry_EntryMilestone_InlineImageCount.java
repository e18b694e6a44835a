/*
 * Writes the inline image count of the current entry's milestone, looked up with the current
 * journal request, into the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_InlineImageCount extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // String.valueOf turns the count into text; if any call in the chain throws,
      // write_if_not_null is never reached, so nothing is written.
      write_if_not_null(writer, String
          .valueOf(scope.getCurrentEntry()
              .getEntryMilestone(scope.getCurrentJournalRequest())
              .getInlineImageCount()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
