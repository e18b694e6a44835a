/*
 * Writes the display name of the current label's label name, passing the scope's current journal
 * request to the display-name lookup.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the current labelName's displayName for the
 * JournalRequest.
 *
 **/
public final class Label_LabelName_DisplayName extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getDisplayName(scope.getCurrentJournalRequest()));
    } catch (final NullPointerException e) {
      // Reached when the current label or its label name is null. Nothing is written, and only a
      // missing-object warning is logged.
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
