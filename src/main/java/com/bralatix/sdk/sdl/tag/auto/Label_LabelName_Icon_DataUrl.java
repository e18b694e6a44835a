/*
 * Writes the data URL of the icon reached through the current label's label name for the current
 * journal request, and logs failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the data URL of the current labelName's icon.
 *
 **/
public final class Label_LabelName_Icon_DataUrl extends Tag {
  public Label_LabelName_Icon_DataUrl(Configuration configuration) {
      super(configuration);
  }


  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getIcon(scope.getCurrentJournalRequest())
              .getDataUrl());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      // This handler must follow the NullPointerException one, because Java rejects a subclass
      // catch that is placed after its superclass catch.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
