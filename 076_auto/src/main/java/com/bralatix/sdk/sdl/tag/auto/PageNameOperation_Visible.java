/*
 * Boolean test returning the current PageNameOperation's own isVisible result, called without any
 * context argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Visible extends BooleanTag {

  @Override
  public final boolean isTrue (final Scope scope) {
    try {
      return ((PageNameOperation)scope.getVariable("current.PageNameOperation", PageNameOperation.class))
        .isVisible();
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
    // Any caught failure, including an absent operation, falls through to this false result.
    return false;
  }
}
