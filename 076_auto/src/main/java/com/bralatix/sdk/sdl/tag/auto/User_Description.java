/*
 * Output tag that hands the current user's description to write_if_not_null on the given writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Description
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      write_if_not_null(
          out,
          scope.getCurrentUser()
              .getDescription()
      );
    }
    catch (NullPointerException ex) {
      // A null current user throws while the argument is built, before write_if_not_null runs, so
      // nothing is written and only a warning is logged.
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
