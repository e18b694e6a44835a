/*
 * Writes the local name of the current label's label name. This lookup takes no journal request or
 * URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The current label's labelName's localName.
 *
 **/
public final class Label_LabelName_LocalName extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getLocalName());
    } catch (final NullPointerException e) {
      // Reached when the current label or its label name is null. Nothing is written, and a
      // missing-object warning is logged.
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
