/*
 * Supplies the date of the current entry's task milestone, fetched for the current journal
 * request, as the date for this SDL date tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Entry_TaskMilestone_Date extends DateTag
{
   protected final Date getDate(Scope scope)
   {
      try
      {
         return scope.getCurrentEntry().getTaskMilestone(scope.getCurrentJournalRequest()).getDate();
      }
      catch(final NullPointerException npe)
      {
         logMissingObjectWarning(scope, npe);
      }
      catch(final RuntimeException rte)
      {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Null is returned after a logged failure, so a missing entry or milestone yields no date.
      return null;
   }
}
