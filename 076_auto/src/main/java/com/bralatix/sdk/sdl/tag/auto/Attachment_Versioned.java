/*
 * Boolean SDL tag reporting whether the current attachment is versioned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Automatically generated
public final class Attachment_Versioned extends BooleanTag {
  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentAttachment().isVersioned();
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    // False here covers both an unversioned attachment and one that could not be read.
    return false;
  }
}
