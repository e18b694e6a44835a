/*
 * Boolean tag that resolves the current user's profile entry for the scope's context and returns
 * its isHistoric answer for that context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Historic
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .getProfileEntry(
                  scope.getContext()
              )
              .isHistoric(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      // Runtime errors other than null dereferences, for example from inside isHistoric, are
      // logged as unexpected and yield false.
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
