/*
 * Writes the display name of the project that belongs to the current label's label name.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The displayname of the labelName's project.
 *
 **/
public final class Label_LabelName_Project_DisplayName extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // Unlike the label name's display name, the project's display name is looked up with no
      // journal request. A null link throws and is logged below.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getProject()
              .getDisplayName());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
