/*
 * SDL boolean tag that is true when the current entry's task goal, fetched for the current journal
 * request, is unlocked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TaskGoal_Unlocked extends BooleanTag
{
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).isUnlocked();
      }
      catch(final NullPointerException npe)
      {
         logMissingObjectWarning(scope, npe);
      }
      catch(final RuntimeException rte)
      {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Reached after either catch, so a failed lookup reads as false rather than throwing.
      return false;
   }
}
