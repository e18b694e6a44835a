/*
 * Output tag that writes String.valueOf of the entry held by the current user's profile entry,
 * resolved for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Entry
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      // A null result from getEntry() becomes the text "null" instead of failing. A null profile
      // entry still throws, because getEntry() is called on it.
      write_if_not_null(
          out,
          String.valueOf(
              scope.getCurrentUser()
                  .getProfileEntry(
                      scope.getContext()
                  )
                  .getEntry()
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
