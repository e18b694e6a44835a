/*
 * Prints the section id of the current journal request user's profile entry, which is fetched with
 * the scope's context, through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_User_ProfileEntry_SectionId
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    // The whole chain is evaluated before write_if_not_null is called, so if any link throws,
    // nothing from this tag reaches the output.
    try {
      write_if_not_null(theOut, theScope.getCurrentJournalRequest().getUser().getProfileEntry(theScope.getContext()).getSectionId());
    }
    catch (NullPointerException theException) {
      // A null anywhere in the chain ends here. This catch must stay ahead of the RuntimeException
      // one, because the reverse order does not compile.
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
