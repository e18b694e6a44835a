/*
 * SDL boolean tag that is true when the current entry's task milestone, fetched for the current
 * journal request, has comments.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TaskMilestone_Comments extends BooleanTag
{
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return scope.getCurrentEntry().getTaskMilestone(scope.getCurrentJournalRequest()).hasComments();
      }
      catch(final NullPointerException npe)
      {
         logMissingObjectWarning(scope, npe);
      }
      catch(final RuntimeException rte)
      {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Reached after either catch, so a failed lookup reads as false.
      return false;
   }
}
