/*
 * Boolean SDL tag that follows the scope's current journal request to its user's current id
 * collection and returns that collection's isEmpty result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_User_collections_Current_Empty
  extends BooleanTag
{
  public CJournalRequest_User_collections_Current_Empty(Configuration configuration) {
      super(configuration);
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public final boolean isTrue(Scope theScope) {
    try {
      return theScope.getCurrentJournalRequest().getUser().getIdCollections(theScope.getContext()).getCurrent().isEmpty();
    }
    catch (NullPointerException theException) {
      // A NullPointerException from the chain is logged as a missing object, kept apart from other
      // runtime errors.
      logMissingObjectWarning(theScope, theException);
    }
    catch (RuntimeException theException) {
      logWarning(theScope, theException, "Unexpected SDL tag evaluation error");
    }
    // Both catch branches fall through to here, so a failed lookup reads as false, the same as a
    // non-empty collection.
    return false;
  }

}
