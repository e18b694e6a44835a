/*
 * Answers an SDL boolean tag with the isTractionManagedAccount result of the current journal
 * request's user. No context is passed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_User_TractionManagedAccount
  extends BooleanTag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public final boolean isTrue(Scope theScope) {
    try {
      return theScope.getCurrentJournalRequest().getUser().isTractionManagedAccount();
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      // Failures other than a null link are logged with a fixed message, and the tag then answers
      // false below.
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
    return false;
  }

}
