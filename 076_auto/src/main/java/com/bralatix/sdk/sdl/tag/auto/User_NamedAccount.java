/*
 * Boolean tag returning isNamedAccount() for the scope's current user. Any runtime exception,
 * including a null user, makes it false after logging.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_NamedAccount
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .isNamedAccount();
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
