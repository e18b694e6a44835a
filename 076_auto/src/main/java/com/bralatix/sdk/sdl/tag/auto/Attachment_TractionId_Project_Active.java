/*
 * Boolean SDL tag that is true when the project behind the current attachment's traction id is
 * active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Automatically generated
public final class Attachment_TractionId_Project_Active extends BooleanTag {
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentAttachment().getTractionId().getProject().isActive();
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Missing objects and other runtime errors are logged above and give false.
    return false;
  }
}
