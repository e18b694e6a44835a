/*
 * Writes the height of the icon that the current label returns for the current journal request,
 * converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Gets the icon's height.
 *
 **/
public final class Label_Icon_Height extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // String.valueOf turns the height into a string before it is written. A null label or icon
      // still throws first and is logged below.
      write_if_not_null(writer, String.valueOf(scope.getCurrentLabel()
              .getIcon(scope.getCurrentJournalRequest())
              .getHeight()));
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
