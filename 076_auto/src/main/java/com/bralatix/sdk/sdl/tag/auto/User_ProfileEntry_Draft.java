/*
 * Boolean tag that resolves the current user's profile entry for the scope's context and returns
 * isDraft under that context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Draft
    extends com.bralatix.sdk.sdl.BooleanTag {

  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentUser()
              .getProfileEntry(
                  scope.getContext()
              )
              .isDraft(
                  scope.getContext()
              );
    }
    catch (NullPointerException ex) {
      // A missing user or entry reaches this clause and reads as false, the same as a non-draft
      // entry.
      logMissingObjectWarning(scope, ex);
      return false;
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
      return false;
    }
  }

}
