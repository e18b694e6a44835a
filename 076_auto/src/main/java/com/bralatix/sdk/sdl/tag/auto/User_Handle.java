/*
 * Output tag sending the current user's handle to write_if_not_null on the writer. Any runtime
 * exception is logged and swallowed.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Handle
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      write_if_not_null(
          out,
          scope.getCurrentUser()
              .getHandle()
      );
    }
    catch (NullPointerException ex) {
      // A missing current user surfaces as this NullPointerException and gets the missing-object
      // warning.
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
