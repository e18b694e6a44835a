/*
 * Tests whether the current label's label name is active, and answers false whenever the lookup
 * fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True if the current label's labelName is active.
 *
 */
public final class Label_LabelName_Active extends BooleanTag {

  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentLabel()
              .getLabelName()
              .isActive();
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Reached only after a caught exception, since the try block returns on success. A null label
    // or label name therefore reads as false.
    return false;
  }

}
