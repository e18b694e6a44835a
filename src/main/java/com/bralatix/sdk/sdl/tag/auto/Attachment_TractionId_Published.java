/*
 * Reports whether the current attachment's traction id is published for the scope's context, and
 * logs a warning and returns false when evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Automatically generated
public final class Attachment_TractionId_Published extends BooleanTag {
  public Attachment_TractionId_Published(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentAttachment().getTractionId().isPublished(scope.getContext());
    } catch (NullPointerException exc) {
      // NullPointerException is a subclass of RuntimeException, so its clause must come before the
      // general one or it could never be reached.
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
