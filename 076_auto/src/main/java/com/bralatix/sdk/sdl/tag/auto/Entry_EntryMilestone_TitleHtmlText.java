/*
 * Writes the getTitleHtmlText value of the current entry's milestone for the current journal
 * request into the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_TitleHtmlText extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // Unlike the String.valueOf tags, this passes the getter's result on unchanged; any
      // exception skips the write and is logged.
      write_if_not_null(writer, scope.getCurrentEntry()
          .getEntryMilestone(scope.getCurrentJournalRequest())
          .getTitleHtmlText());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
