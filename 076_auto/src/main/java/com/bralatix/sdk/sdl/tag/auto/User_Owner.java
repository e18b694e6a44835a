/*
 * Boolean tag returning isOwner() for the scope's current user. Errors are logged and evaluate to
 * false, indistinguishable from a non-owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Owner
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .isOwner();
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
