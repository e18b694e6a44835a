/*
 * Writes the id of the current label's label name, converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the current label's labelname's id.
 *
 **/
public final class Label_LabelName_Id extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // The id needs no journal request. A null label or label name throws before String.valueOf
      // runs, and is logged below.
      write_if_not_null(writer, String.valueOf(scope.getCurrentLabel()
              .getLabelName()
              .getId()));
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
