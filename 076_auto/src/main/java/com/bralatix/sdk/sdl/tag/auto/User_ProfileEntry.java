/*
 * Output tag that fetches the current user's profile entry for the scope's context and writes it
 * as text via String.valueOf and write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      // Because String.valueOf turns a null entry into the non-null text "null" rather than
      // throwing, a user without an entry is not logged as a missing object.
      write_if_not_null(
          out,
          String.valueOf(
              scope.getCurrentUser()
                  .getProfileEntry(
                      scope.getContext()
                  )
          )
      );
    }
    catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
