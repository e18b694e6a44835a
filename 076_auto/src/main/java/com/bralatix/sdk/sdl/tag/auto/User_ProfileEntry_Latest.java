/*
 * Output tag that goes from the current user to the profile entry to that entry's getLatest
 * result, each step using the scope's context, and writes the result as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Latest
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      // A null from getLatest reaches String.valueOf and is written as the text "null". Only a
      // null user or null profile entry raises the exception caught below.
      write_if_not_null(
          out,
          String.valueOf(
              scope.getCurrentUser()
                  .getProfileEntry(
                      scope.getContext()
                  )
                  .getLatest(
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
