/*
 * Answers an SDL boolean tag with whether the current journal request's user is a visitor,
 * according to isVisitor.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_User_Visitor
  extends BooleanTag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public final boolean isTrue(Scope theScope) {
    try {
      return theScope.getCurrentJournalRequest().getUser().isVisitor();
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
    // When the request or user is missing, the warning is logged and the tag reads as false rather
    // than as an error.
    return false;
  }

}
