/*
 * Evaluates a boolean tag by fetching the object stored as current.UserPermissions from the scope,
 * casting it, and returning canCreateOrEditProfile(). Any runtime failure is logged and yields
 * false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class UserPermissions_CreateOrEditProfile
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return ((com.bralatix.sdk.UserPermissions)
                  scope.getVariable(
                      "current.UserPermissions",
                      com.bralatix.sdk.UserPermissions.class
                  )
              )
              .canCreateOrEditProfile();
    }
    catch (NullPointerException ex) {
      // If no permissions object is stored, the method call on null lands here as a
      // NullPointerException, so the tag reads as false.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
