/*
 * Boolean tag that follows current user, then profile entry, then latest, each resolved with the
 * scope's context, and returns that latest object's isEntryUnlocked answer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Latest_EntryUnlocked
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
              .isEntryUnlocked(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      // Like the locked variant, a failed lookup yields false here, so with no entry both tags are
      // false at once.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
