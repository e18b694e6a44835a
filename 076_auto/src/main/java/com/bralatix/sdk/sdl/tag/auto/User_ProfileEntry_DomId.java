/*
 * Output tag that writes the DOM id of the current user's profile entry, resolved against the
 * scope's context, through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_DomId
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      write_if_not_null(
          out,
          scope.getCurrentUser()
              .getProfileEntry(
                  scope.getContext()
              )
              .getDomId()
      );
    }
    catch (NullPointerException ex) {
      // Either a null current user or a null profile entry ends up here, and nothing is written.
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
