/*
 * Tests whether the project of the current label's label name is active, and answers false
 * whenever any link in the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True if the labelName's project is active.
 *
 **/
public final class Label_LabelName_Project_Active extends BooleanTag {

  public final boolean isTrue(final Scope scope) {
    try {
      return scope.getCurrentLabel()
              .getLabelName()
              .getProject()
              .isActive();
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Reached only when the try block threw. A null label, label name or project therefore
    // evaluates to false instead of propagating.
    return false;
  }

}
