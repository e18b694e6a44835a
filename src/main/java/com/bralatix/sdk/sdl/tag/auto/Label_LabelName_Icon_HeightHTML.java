/*
 * Writes the HTML form of the height of the icon reached through the current label's label name
 * for the current journal request, and logs failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the icon's height in HTML form.
 *
 **/
public final class Label_LabelName_Icon_HeightHTML extends Tag {
  public Label_LabelName_Icon_HeightHTML(Configuration configuration) {
      super(configuration);
  }


  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // Unlike the Height tag, this passes the getter's result on without conversion, so a null
      // from getHeightHTML reaches write_if_not_null unchanged.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getIcon(scope.getCurrentJournalRequest())
              .getHeightHTML());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
