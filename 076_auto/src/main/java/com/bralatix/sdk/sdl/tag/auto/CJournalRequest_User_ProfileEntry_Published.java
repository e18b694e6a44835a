/*
 * Answers an SDL boolean tag by following the scope's current journal request to its user's
 * profile entry and asking, with the scope's context, whether that entry is published.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_User_ProfileEntry_Published
  extends BooleanTag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public final boolean isTrue(Scope theScope) {
    try {
      return theScope.getCurrentJournalRequest().getUser().getProfileEntry(theScope.getContext()).isPublished(theScope.getContext());
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
    // Reached only when one of the catches ran, so a missing object or any runtime failure makes
    // the tag false.
    return false;
  }

}
