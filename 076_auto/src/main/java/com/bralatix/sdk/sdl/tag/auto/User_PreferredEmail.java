/*
 * Output tag that asks the current user for a preferred email, passing the scope's context, and
 * writes the answer through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_PreferredEmail
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      write_if_not_null(
          out,
          scope.getCurrentUser()
              .getPreferredEmail(
                  scope.getContext()
              )
      );
    }
    catch (NullPointerException ex) {
      // Reached only when an actual dereference of null happens, for example a null current user.
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
