/*
 * Writes the getTitleText value of the current entry's milestone for the current journal request
 * into the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_TitleText extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // A null from getCurrentEntry or getEntryMilestone throws before the write, so the
      // missing-object warning is logged and nothing appears.
      write_if_not_null(writer, scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getTitleText());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
