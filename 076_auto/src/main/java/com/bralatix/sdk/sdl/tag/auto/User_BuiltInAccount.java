/*
 * Boolean tag returning isBuiltInAccount() for the scope's current user. A failure also yields
 * false, so templates cannot tell a missing user from one that is not built-in.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_BuiltInAccount
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .isBuiltInAccount();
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
