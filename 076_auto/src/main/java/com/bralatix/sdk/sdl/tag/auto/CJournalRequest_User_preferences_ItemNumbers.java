/*
 * Answers an SDL boolean tag with the showItemNumbers setting of the current journal request's
 * user. The preferences are fetched through the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_User_preferences_ItemNumbers
  extends BooleanTag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public final boolean isTrue(Scope theScope) {
    try {
      // A null request, user or preferences object throws here, and the first catch logs it.
      return theScope.getCurrentJournalRequest().getUser().getUserPreferences(theScope.getContext()).showItemNumbers();
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
    // Every caught failure ends at false.
    return false;
  }

}
