/*
 * Boolean SDL tag that is true when the current attachment is under version control.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Automatically generated
public final class Attachment_VersionControlled extends BooleanTag {
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentAttachment().isVersionControlled();
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // Every caught failure falls through to false.
    return false;
  }
}
