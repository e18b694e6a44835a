/*
 * Prints the start page from the preferences of the current journal request's user, loaded with
 * the scope's context, through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_User_preferences_StartPage
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // There is no String.valueOf here, so the start page goes to write_if_not_null as returned.
      write_if_not_null(theOut, theScope.getCurrentJournalRequest().getUser().getUserPreferences(theScope.getContext()).getStartPage());
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      // Other runtime failures are logged with a fixed message and nothing is written.
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
