/*
 * Boolean tag that reads current.UserPermissions from the scope and returns
 * canSeeProfileDetails(). Any runtime error is logged and makes the tag false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class UserPermissions_SeeProfileDetails
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return ((com.bralatix.sdk.UserPermissions)
                  scope.getVariable(
                      "current.UserPermissions",
                      com.bralatix.sdk.UserPermissions.class
                  )
              )
              .canSeeProfileDetails();
    }
    catch (NullPointerException ex) {
      // A null permissions object takes this path and gets the missing-object warning rather than
      // the generic one.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
