/*
 * Prints the data URL of the icon on the CustomLabelAction held in the scope variable
 * current.CustomLabelAction.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CustomLabelAction_Icon_DataUrl
  extends Tag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  @Override
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // The variable is read again on each eval call and is not kept in a field, so the tag
      // follows whatever action is current in the scope.
      write_if_not_null(theOut, ((CustomLabelAction)theScope.getVariable("current.CustomLabelAction", CustomLabelAction.class)).getIcon().getDataUrl());
    }
    catch (NullPointerException theException) {
      // Reached when the variable yields null or the action has no icon, and nothing is written.
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
