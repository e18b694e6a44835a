/*
 * Writes the HTML form of the height of the icon that the current label returns for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the icon's height in HTML form.
 *
 **/
public final class Label_Icon_HeightHTML extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // Unlike the plain height tag, this value is handed to the writer as returned, without
      // String.valueOf. Any failure in the chain is only logged.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getIcon(scope.getCurrentJournalRequest())
              .getHeightHTML());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
