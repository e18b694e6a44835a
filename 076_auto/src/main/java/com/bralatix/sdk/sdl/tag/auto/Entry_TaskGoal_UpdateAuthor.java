/*
 * Supplies the update author of the current entry's task goal, fetched for the current journal
 * request, as the user for this SDL user tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class Entry_TaskGoal_UpdateAuthor extends UserTag
{
   protected final User getUser(Scope scope)
   {
      try
      {
         return scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).getUpdateAuthor();
      }
      catch(final NullPointerException npe)
      {
         logMissingObjectWarning(scope, npe);
      }
      catch(final RuntimeException rte)
      {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Null is returned after a logged failure, so a missing entry or task goal yields no user.
      return null;
   }
}
