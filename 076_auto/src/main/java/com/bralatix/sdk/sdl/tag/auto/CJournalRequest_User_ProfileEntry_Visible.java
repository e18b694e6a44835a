/*
 * Answers an SDL boolean tag with whether the current journal request user's profile entry is
 * visible. The scope's context is passed to both the lookup and the check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_User_ProfileEntry_Visible
  extends BooleanTag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public final boolean isTrue(Scope theScope) {
    try {
      return theScope.getCurrentJournalRequest().getUser().getProfileEntry(theScope.getContext()).isVisible(theScope.getContext());
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
    // Only reached after a catch, so a failed evaluation counts as not visible.
    return false;
  }

}
