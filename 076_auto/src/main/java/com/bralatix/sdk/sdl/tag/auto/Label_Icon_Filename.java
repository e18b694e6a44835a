/*
 * Writes the file name of the icon that the current label returns for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The filename of the current label's icon for the current journal request.
 *
 **/
public final class Label_Icon_Filename extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getIcon(scope.getCurrentJournalRequest())
              .getFilename());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      // Other unchecked failures are logged with a fixed message and swallowed. An IOException is
      // not a RuntimeException, so it passes both handlers and reaches the caller, as the throws
      // clause allows.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
