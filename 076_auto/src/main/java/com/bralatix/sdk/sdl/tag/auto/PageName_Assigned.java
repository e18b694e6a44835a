/*
 * Boolean test returning isAssigned of the PageName stored in the scope under "current.PageName".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageName_Assigned extends BooleanTag {

  @Override
  public final boolean isTrue (final Scope scope) {
    try {
      return ((PageName)scope.getVariable("current.PageName", PageName.class))
        .isAssigned();
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
    // Failures are logged and read as false, never as assigned.
    return false;
  }
}
