/*
 * Writes the id of the project that belongs to the current label's label name, converted to text
 * with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The current label's labelName's project's id.
 *
 **/
public final class Label_LabelName_Project_Id extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // Three lookups come before the id. A null label, label name or project throws before
      // String.valueOf runs, and nothing is written.
      write_if_not_null(writer, String.valueOf(scope.getCurrentLabel()
              .getLabelName()
              .getProject()
              .getId()));
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
