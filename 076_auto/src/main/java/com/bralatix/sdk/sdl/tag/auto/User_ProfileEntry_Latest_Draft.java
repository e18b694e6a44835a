/*
 * Boolean tag that follows current user, then profile entry, then latest, each with the scope's
 * context, and returns whether that latest object is a draft.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Latest_Draft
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
              .isDraft(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      // A null user, entry or latest object throws on the following call, so the tag yields false,
      // the same as a non-draft.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
