/*
 * Boolean tag that gets the current user's profile entry for the scope's context and asks whether
 * it is current under that same context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Current
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .getProfileEntry(
                  scope.getContext()
              )
              .isCurrent(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      // A null profile entry makes the isCurrent call throw here, so the tag yields false.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
