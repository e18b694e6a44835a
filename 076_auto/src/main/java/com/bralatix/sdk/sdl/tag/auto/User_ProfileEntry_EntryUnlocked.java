/*
 * Boolean tag that resolves the current user's profile entry for the scope's context and reports
 * isEntryUnlocked under that context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_EntryUnlocked
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .getProfileEntry(
                  scope.getContext()
              )
              .isEntryUnlocked(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      // A failed lookup gives false here, and the locked tag's clause also gives false, so with no
      // entry both tags are false.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
