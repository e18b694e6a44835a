/*
 * Returns the project of the current label's label name to the ProjectTag base class, or null when
 * the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * The labelName's project.
 *
 **/
public final class Label_LabelName_Project extends ProjectTag {

  protected final Project getProject(final Scope scope) {
    try {
      return scope.getCurrentLabel()
              .getLabelName()
              .getProject();
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Reached only after a caught exception, since the try block returns on success. A null label
    // or label name therefore yields null here.
    return null;
  }

}
