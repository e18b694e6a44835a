/*
 * Writes the permalink of the project that belongs to the current label's label name, built with
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The permalink to the labelName's project, built with the current URL
 * generator.
 *
 **/
public final class Label_LabelName_Project_Permalink extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // The URL generator is requested from the scope only after label, label name and project
      // resolve, because Java evaluates receivers before arguments.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getProject()
              .getPermalink(scope.getCurrentUrlGenerator()));
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
