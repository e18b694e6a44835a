/*
 * Boolean tag returning canManageWorklist() from the permissions object kept under
 * current.UserPermissions in the scope. It falls back to false whenever evaluation throws at
 * runtime.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class UserPermissions_ManageWorklist
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return ((com.bralatix.sdk.UserPermissions)
                  scope.getVariable(
                      "current.UserPermissions",
                      com.bralatix.sdk.UserPermissions.class
                  )
              )
              .canManageWorklist();
    }
    catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      // If the stored value is not a UserPermissions, the cast throws ClassCastException, which is
      // logged here as unexpected.
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
