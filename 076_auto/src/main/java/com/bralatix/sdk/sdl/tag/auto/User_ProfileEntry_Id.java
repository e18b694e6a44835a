/*
 * Output tag that writes String.valueOf of the profile entry's getId() result, with the entry
 * taken from the current user for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Id
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      write_if_not_null(
          out,
          String.valueOf(
              scope.getCurrentUser()
                  .getProfileEntry(
                      scope.getContext()
                  )
                  .getId()
          )
      );
    }
    catch (NullPointerException ex) {
      // A null current user or null profile entry throws at the next call in the chain, so no id
      // is written.
      logMissingObjectWarning(scope, ex);
    }
    catch (RuntimeException cause) {
      logWarning(scope, cause, "Unexpected SDL tag evaluation error");
    }
  }

}
