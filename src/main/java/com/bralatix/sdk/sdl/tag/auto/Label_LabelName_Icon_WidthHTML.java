/*
 * Writes the HTML form of the width of the icon reached through the current label's label name for
 * the current journal request, and logs failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the icon's width in HTML form.
 *
 **/
public final class Label_LabelName_Icon_WidthHTML extends Tag {
  public Label_LabelName_Icon_WidthHTML(Configuration configuration) {
      super(configuration);
  }


  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // The getter's result goes to write_if_not_null without conversion, unlike the Width tag,
      // which wraps its value in String.valueOf.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getIcon(scope.getCurrentJournalRequest())
              .getWidthHTML());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
