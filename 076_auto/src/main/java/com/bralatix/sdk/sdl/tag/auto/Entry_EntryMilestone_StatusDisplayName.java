/*
 * Writes the status display name of the current entry's milestone for the current journal request
 * into the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_StatusDisplayName
    extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // The display name is passed as is, without String.valueOf; any exception before the write
      // means this tag writes nothing.
      write_if_not_null(writer, scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getStatusDisplayName());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
