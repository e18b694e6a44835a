/*
 * Prints the URL of the current journal request user's profile entry, built with the scope's
 * current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_User_ProfileEntry_URL
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // The profile entry is still fetched with the context, and only the URL step uses the
      // generator, so this tag reads both from the scope.
      write_if_not_null(theOut, theScope.getCurrentJournalRequest().getUser().getProfileEntry(theScope.getContext()).getURL(theScope.getCurrentUrlGenerator()));
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      // An IOException is not a RuntimeException, so neither catch handles it and it leaves eval
      // as declared.
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
