/*
 * Boolean tag that follows current user, then profile entry, then latest, all under the scope's
 * context, and returns whether that latest object is current.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Latest_Current
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .getProfileEntry(
                  scope.getContext()
              )
              .getLatest(
                  scope.getContext()
              )
              .isCurrent(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      // A null at any of the three steps throws when the next method is called on it, and the tag
      // answers false.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
