/*
 * Output tag that asks the current user for a permalink built with the scope's current URL
 * generator, then writes it via write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Permalink
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      write_if_not_null(
          out,
          scope.getCurrentUser()
              .getPermalink(
                  scope.getCurrentUrlGenerator()
              )
      );
    }
    catch (NullPointerException ex) {
      // A null current user throws here. getPermalink receives whatever getCurrentUrlGenerator()
      // returns, so its null handling is up to that method.
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
