/*
 * Writes the name of the project that belongs to the current label's label name.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The current label's labelName's project's name.
 *
 **/
public final class Label_LabelName_Project_Name extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getProject()
              .getName());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      // Other unchecked exceptions are logged with a fixed message and swallowed, while an
      // IOException is not caught and reaches the caller.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
