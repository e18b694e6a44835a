/*
 * Supplies the author of the current entry's task milestone, fetched for the current journal
 * request, as the user for this SDL user tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class Entry_TaskMilestone_Author extends UserTag
{
   protected final User getUser(Scope scope)
   {
      try
      {
         return scope.getCurrentEntry().getTaskMilestone(scope.getCurrentJournalRequest()).getAuthor();
      }
      catch(final NullPointerException npe)
      {
         logMissingObjectWarning(scope, npe);
      }
      catch(final RuntimeException rte)
      {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Null is returned after a logged failure, so a missing entry or milestone yields no user.
      return null;
   }
}
