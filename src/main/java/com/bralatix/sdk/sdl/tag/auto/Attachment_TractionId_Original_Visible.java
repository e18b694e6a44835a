/*
 * Reports whether the original of the current attachment's traction id is visible in the scope's
 * context, and treats any failure as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Automatically generated
public final class Attachment_TractionId_Original_Visible extends BooleanTag {
  public Attachment_TractionId_Original_Visible(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentAttachment().getTractionId().getOriginal().isVisible(scope.getContext());
    } catch (NullPointerException exc) {
      // A null link anywhere in the chain ends up here as a missing-object warning instead of
      // being thrown to the caller.
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
