/*
 * Prints the getHeightHTML value of the icon on the CustomLabelAction in the scope variable
 * current.CustomLabelAction.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CustomLabelAction_Icon_HeightHTML
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  @Override
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // Unlike the plain height tag, the value is passed straight to write_if_not_null without
      // String.valueOf.
      write_if_not_null(theOut, ((CustomLabelAction)theScope.getVariable("current.CustomLabelAction", CustomLabelAction.class)).getIcon().getHeightHTML());
    }
    catch (NullPointerException theException) {
      // A null variable value or a missing icon is logged as a missing object.
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
