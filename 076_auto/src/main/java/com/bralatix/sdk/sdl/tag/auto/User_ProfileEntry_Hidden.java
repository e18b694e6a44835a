/*
 * Boolean tag that resolves the current user's profile entry for the scope's context and returns
 * isHidden under that same context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Hidden
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .getProfileEntry(
                  scope.getContext()
              )
              .isHidden(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      // When the user or the profile entry is null, the chain throws, and the tag logs and treats
      // the entry as not hidden.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
