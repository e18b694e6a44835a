/*
 * Output tag that writes String.valueOf of the profile entry's getFqid() result, with the entry
 * resolved from the current user and the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Fqid
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      // Wrapping in String.valueOf means a null result from getFqid() is written as the text
      // "null". A null entry still throws before it gets here.
      write_if_not_null(
          out,
          String.valueOf(
              scope.getCurrentUser()
                  .getProfileEntry(
                      scope.getContext()
                  )
                  .getFqid()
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
