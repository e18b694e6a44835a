/*
 * Boolean SDL tag that is true when the current attachment's traction-id project is read-only.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Automatically generated
public final class Attachment_TractionId_Project_ReadOnly extends BooleanTag {
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentAttachment().getTractionId().getProject().isReadOnly();
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Either catch falls through to false, so a missing project looks the same as a writable one.
    return false;
  }
}
