/*
 * Writes the data URL of the current label's icon, looking the icon up with the current journal
 * request taken from the same scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the data URL of the current label's icon.
 *
 **/
public final class Label_Icon_DataUrl extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getIcon(scope.getCurrentJournalRequest())
              .getDataUrl());
    } catch (final NullPointerException e) {
      // Reached when the label or icon is null. This handler must stay ahead of the
      // RuntimeException handler, because Java rejects a subclass catch placed after its
      // superclass.
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
