/*
 * Prints the URL of the current journal request's user, built by passing the scope's current URL
 * generator to getUrl.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_User_Url
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // The argument is computed before the call, so a failure in getUrl leaves the output
      // untouched.
      write_if_not_null(theOut, theScope.getCurrentJournalRequest().getUser().getUrl(theScope.getCurrentUrlGenerator()));
    }
    catch (NullPointerException theException) {
      // Covers a null request or user. NullPointerException must be caught before
      // RuntimeException, or the code would not compile.
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
