/*
 * Writes the name of the current label's label name. The value comes straight from the label name,
 * with no journal request involved.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the current label's labelName's name if it is not null.
 *
 **/
public final class Label_LabelName_Name extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getName());
    } catch (final NullPointerException e) {
      // A null label or label name is caught here, and only a missing-object warning is logged.
      // Other runtime failures fall to the next handler.
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
