/*
 * Writes the HTML form of the width of the icon that the current label returns for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the icon's width in HTML form.
 *
 **/
public final class Label_Icon_WidthHTML extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getIcon(scope.getCurrentJournalRequest())
              .getWidthHTML());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      // Any other unchecked exception is logged and swallowed here, so it never propagates out of
      // eval to the caller.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
