/*
 * Output tag that writes the current user's full name through write_if_not_null. Runtime errors
 * are logged instead of propagating.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_FullName
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      write_if_not_null(
          out,
          scope.getCurrentUser()
              .getFullName()
      );
    }
    catch (NullPointerException ex) {
      // Reached when getCurrentUser() returns null, since getFullName() is then called on null.
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
