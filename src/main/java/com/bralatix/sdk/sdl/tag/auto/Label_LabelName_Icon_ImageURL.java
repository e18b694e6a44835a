/*
 * Writes the image URL of the icon reached through the current label's label name for the current
 * journal request, and logs failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the URL of the icon image, built with the current URL
 * generator.
 *
 **/
public final class Label_LabelName_Icon_ImageURL extends Tag {
  public Label_LabelName_Icon_ImageURL(Configuration configuration) {
      super(configuration);
  }


  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // Both the journal request and the URL generator are read from the scope each time eval
      // runs, so the URL that is written follows whatever the scope holds at that moment.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getIcon(scope.getCurrentJournalRequest())
              .getImageURL(scope.getCurrentUrlGenerator()));
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
