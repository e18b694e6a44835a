/*
 * Writes the local name of the current label's label name, using the lookup that leaves out the
 * label type.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the current label's labelName's local name without the label
 * type.
 *
 **/
public final class Label_LabelName_LocalNameWithoutType extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getLocalNameWithoutType());
    } catch (final NullPointerException e) {
      // A null label or label name throws before anything reaches the writer. The exception is
      // logged as a missing-object warning and not rethrown.
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
