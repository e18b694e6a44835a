/*
 * Writes the title of the current entry's milestone for the current journal request into the
 * template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_Title extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // The title goes to write_if_not_null unchanged; a missing entry or milestone is logged as a
      // missing object instead of written.
      write_if_not_null(writer, scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getTitle());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
