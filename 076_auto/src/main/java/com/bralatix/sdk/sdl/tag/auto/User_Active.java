/*
 * Boolean tag returning isActive() for the scope's current user. A null user or any other runtime
 * failure is logged and reported as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Active
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .isActive();
    }
    catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
