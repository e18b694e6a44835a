/*
 * Writes, as text, the height of the icon reached through the current label's label name for the
 * current journal request, and logs failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Gets the icon's height.
 *
 **/
public final class Label_LabelName_Icon_Height extends Tag {
  public Label_LabelName_Icon_Height(Configuration configuration) {
      super(configuration);
  }


  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // String.valueOf turns the height into a string before it is written, so a height of 32 is
      // passed on as "32".
      write_if_not_null(writer, String.valueOf(scope.getCurrentLabel()
              .getLabelName()
              .getIcon(scope.getCurrentJournalRequest())
              .getHeight()));
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
