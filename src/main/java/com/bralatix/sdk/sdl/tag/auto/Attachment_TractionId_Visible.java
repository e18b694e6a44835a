/*
 * Reports whether the current attachment's traction id itself is visible in the scope's context,
 * and returns false after a logged warning on any failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Automatically generated
public final class Attachment_TractionId_Visible extends BooleanTag {
  public Attachment_TractionId_Visible(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentAttachment().getTractionId().isVisible(scope.getContext());
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // This line is reached only after one of the catches, because a successful check has already
    // returned.
    return false;
  }
}
