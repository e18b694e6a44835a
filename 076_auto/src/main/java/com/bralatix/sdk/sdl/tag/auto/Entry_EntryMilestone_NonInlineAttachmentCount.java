/*
 * Writes the non-inline attachment count of the current entry's milestone for the current journal
 * request into the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryMilestone_NonInlineAttachmentCount
    extends Tag {

  public final void eval(Scope scope, PrintWriter writer)
      throws IOException {
    try {
      // For example, if getCurrentEntry returns null, the getEntryMilestone call throws
      // NullPointerException, which lands in the missing-object warning and writes nothing.
      write_if_not_null(writer, String
          .valueOf(scope.getCurrentEntry()
              .getEntryMilestone(scope.getCurrentJournalRequest())
              .getNonInlineAttachmentCount()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException exception) {
      logWarning(scope, exception,
          "Unexpected SDL tag evaluation error");
    }
  }

}
