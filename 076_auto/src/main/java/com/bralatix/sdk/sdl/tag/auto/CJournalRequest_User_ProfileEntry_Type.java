/*
 * Prints the type of the current journal request user's profile entry as text. Unlike the status,
 * the type read takes no context argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_User_ProfileEntry_Type
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // String.valueOf converts the type to a String before write_if_not_null sees it.
      write_if_not_null(theOut, String.valueOf(theScope.getCurrentJournalRequest().getUser().getProfileEntry(theScope.getContext()).getType()));
    }
    catch (NullPointerException theException) {
      // Reached when the request, its user or the profile entry is null. The warning is logged and
      // nothing is written.
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
