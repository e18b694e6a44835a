/*
 * Writes the content id of the icon on the CustomLabelAction held as a scope variable, logging
 * instead of throwing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CustomLabelAction_Icon_ContentId
  extends Tag
{
  public CustomLabelAction_Icon_ContentId(Configuration configuration) {
      super(configuration);
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  @Override
  public final void eval(Scope theScope, PrintWriter theOut)
    throws IOException {
    try {
      // The variable is fetched by the fixed name current.CustomLabelAction as a
      // CustomLabelAction, so output depends on that name being set in the scope before
      // evaluation.
      write_if_not_null(theOut, theScope.getVariable("current.CustomLabelAction", CustomLabelAction.class).getIcon().getContentId());
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
  }

}
