/*
 * Prints the volume of the current journal request as text, using String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_Volume
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // With a single hop, a null current request is the direct source of a NullPointerException
      // here. It is logged as a missing object and nothing is printed.
      write_if_not_null(theOut, String.valueOf(theScope.getCurrentJournalRequest().getVolume()));
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      // An IOException is not caught by either handler and propagates from eval.
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
