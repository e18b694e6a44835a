/*
 * Prints the height of the icon on the CustomLabelAction stored under current.CustomLabelAction,
 * converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CustomLabelAction_Icon_Height
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  @Override
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // String.valueOf hands write_if_not_null a String rather than the raw height value.
      write_if_not_null(theOut, String.valueOf(((CustomLabelAction)theScope.getVariable("current.CustomLabelAction", CustomLabelAction.class)).getIcon().getHeight()));
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      // A failed cast or other runtime error is logged here, and nothing is printed.
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
