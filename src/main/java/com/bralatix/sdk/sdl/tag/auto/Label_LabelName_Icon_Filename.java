/*
 * Writes the file name of the icon reached through the current label's label name for the current
 * journal request, and logs failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The filename of the current labelName's icon for the current journal request.
 *
 **/
public final class Label_LabelName_Icon_Filename extends Tag {
  public Label_LabelName_Icon_Filename(Configuration configuration) {
      super(configuration);
  }


  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // Only IOException is declared to leave this method, while runtime exceptions, including a
      // null anywhere in the chain, end in one of the two logging handlers.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getIcon(scope.getCurrentJournalRequest())
              .getFilename());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
