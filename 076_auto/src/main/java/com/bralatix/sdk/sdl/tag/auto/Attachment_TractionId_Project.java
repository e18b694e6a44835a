/*
 * Supplies the ProjectTag base class with the project reached through the current attachment's
 * traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

// Automatically generated
public final class Attachment_TractionId_Project extends ProjectTag {
  protected final Project getProject(final Scope scope) {
    try {
      return scope.getCurrentAttachment().getTractionId().getProject();
    } catch (NullPointerException exc) {
      // A null at any link of the chain lands here; this catch comes before RuntimeException
      // because Java rejects a subclass catch placed after its superclass.
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    return null;
  }
}
