/*
 * Output tag that writes the current user's name through write_if_not_null. Failures are logged,
 * not rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Name
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      write_if_not_null(
          out,
          scope.getCurrentUser()
              .getName()
      );
    }
    catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      // Other unchecked failures, such as one thrown inside getName(), get the generic warning.
      // The tag then produces no output of its own.
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
