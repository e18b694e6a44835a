/*
 * Boolean SDL tag reporting whether the current attachment is visible; unlike the traction-id
 * checks, no scope context is passed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Automatically generated
public final class Attachment_Visible extends BooleanTag {
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentAttachment().isVisible();
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // A failed lookup reads as hidden.
    return false;
  }
}
