/*
 * Answers an SDL boolean tag with the current journal request's hadMoreResults result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_hadMoreResults
  extends BooleanTag
{
  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public final boolean isTrue(Scope theScope) {
    try {
      // A missing current request throws here and is logged instead of escaping isTrue.
      return theScope.getCurrentJournalRequest().hadMoreResults();
    }
    catch (NullPointerException theException) {
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
    // Both catches fall through to false.
    return false;
  }

}
