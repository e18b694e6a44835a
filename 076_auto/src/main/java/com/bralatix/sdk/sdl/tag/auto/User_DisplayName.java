/*
 * Output tag that passes the current user's display name to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_DisplayName
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      write_if_not_null(
          out,
          scope.getCurrentUser()
              .getDisplayName()
      );
    }
    catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      // Only unchecked exceptions are caught here. An IOException from writing passes out through
      // eval's throws clause to the caller.
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
