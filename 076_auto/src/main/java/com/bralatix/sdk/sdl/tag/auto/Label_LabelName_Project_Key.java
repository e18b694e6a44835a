/*
 * Writes the key of the project that belongs to the current label's label name.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The key of the current label's labelName's project.
 *
 **/
public final class Label_LabelName_Project_Key extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getProject()
              .getKey());
    } catch (final NullPointerException e) {
      // Reached when the label, label name or project is null. This handler must precede the
      // RuntimeException handler, or Java rejects it as unreachable.
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
