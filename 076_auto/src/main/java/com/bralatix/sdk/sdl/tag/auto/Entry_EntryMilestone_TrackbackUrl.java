/*
 * Writes the trackback URL of the current entry's milestone for the current journal request, built
 * with the scope's current URL generator, into the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_TrackbackUrl extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // The URL generator comes from the scope alongside the journal request; any exception while
      // building the URL skips the write.
      write_if_not_null(writer, scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getTrackbackUrl(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
