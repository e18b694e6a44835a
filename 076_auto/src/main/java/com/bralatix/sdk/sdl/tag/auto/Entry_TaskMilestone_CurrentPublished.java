/*
 * SDL boolean tag that is true when the current entry's task milestone, fetched for the current
 * journal request, is the current published version.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TaskMilestone_CurrentPublished extends BooleanTag
{
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return scope.getCurrentEntry().getTaskMilestone(scope.getCurrentJournalRequest()).isCurrentPublished();
      }
      catch(final NullPointerException npe)
      {
         logMissingObjectWarning(scope, npe);
      }
      catch(final RuntimeException rte)
      {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Reached after either catch, so a missing entry or task milestone reads as false.
      return false;
   }
}
