/*
 * Boolean tag that looks up current.UserPermissions in the scope and returns its
 * canManageSubscriptions() answer. Failures are logged and reported as false, the same result as a
 * denied permission.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class UserPermissions_ManageSubscriptions
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return ((com.bralatix.sdk.UserPermissions)
                  scope.getVariable(
                      "current.UserPermissions",
                      com.bralatix.sdk.UserPermissions.class
                  )
              )
              .canManageSubscriptions();
    }
    catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      // This clause must stay after the NullPointerException one. Reversed, the narrower catch
      // would be unreachable and fail to compile.
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
