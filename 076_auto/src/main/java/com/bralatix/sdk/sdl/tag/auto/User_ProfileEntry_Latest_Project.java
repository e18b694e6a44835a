/*
 * Supplies the ProjectTag base class with the project of the latest version of the current user's
 * profile entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/** &lt;User_ProfileEntry_Latest_Project&gt; */
public final class User_ProfileEntry_Latest_Project extends ProjectTag {
  /** Returns the tag's project */
  protected final Project getProject(final Scope scope) {
    try {
      return scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).getProject();
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    // Null is returned only after a lookup threw and a warning was logged.
    return null;
  }
}
