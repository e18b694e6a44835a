/*
 * Output tag that writes String.valueOf of getEntry() on the profile entry's latest object, with
 * each step of the chain resolved through the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Latest_Entry
    extends com.bralatix.sdk.sdl.Tag {

  public final void eval(com.bralatix.sdk.sdl.Scope scope,
                         java.io.PrintWriter out) throws java.io.IOException {
    try {
      // A null getEntry() result is written as the text "null". A null earlier in the chain throws
      // instead, because the next method is called on it.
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
