/*
 * Prints the status of the current journal request user's profile entry. Both the entry lookup and
 * the status read take the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_User_ProfileEntry_Status
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // String.valueOf turns the status into text first, so write_if_not_null receives a String
      // rather than the raw status value.
      write_if_not_null(theOut, String.valueOf(theScope.getCurrentJournalRequest().getUser().getProfileEntry(theScope.getContext()).getStatus(theScope.getContext())));
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      // Any other runtime failure is logged with a fixed message, and the tag writes nothing.
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
