/*
 * Output tag that writes the DOM id of the profile entry's latest object, with the user, entry and
 * latest each resolved through the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Latest_DomId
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
              .getLatest(
                  scope.getContext()
              )
              .getDomId()
      );
    }
    catch (NullPointerException ex) {
      // Any null along the user, entry and latest chain lands here and produces a missing-object
      // warning and no output.
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
