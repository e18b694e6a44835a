/*
 * Boolean tag that resolves the current user's profile entry for the scope's context and reports
 * isEntryLocked under that context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_EntryLocked
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .getProfileEntry(
                  scope.getContext()
              )
              .isEntryLocked(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      // A null user or profile entry makes the call chain throw here, so the tag answers false.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
