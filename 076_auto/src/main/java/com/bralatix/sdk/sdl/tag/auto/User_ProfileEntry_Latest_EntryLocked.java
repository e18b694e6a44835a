/*
 * Boolean tag that follows current user, then profile entry, then latest, each with the scope's
 * context, and returns that latest object's isEntryLocked answer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Latest_EntryLocked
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
              .isEntryLocked(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      // A null anywhere in the three-step chain throws here and turns into false, which reads as
      // unlocked even though no entry exists.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
