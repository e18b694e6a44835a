/*
 * Writes the current published id of the current entry's task milestone, fetched for the current
 * journal request, as text to the SDL output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TaskMilestone_CurrentPublishedId extends Tag
{
   public final void eval(Scope scope, PrintWriter out)
      throws IOException
   {
      try
      {
         write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTaskMilestone(scope.getCurrentJournalRequest()).getCurrentPublishedId()));
      }
      catch(final NullPointerException npe)
      {
         logMissingObjectWarning(scope, npe);
      }
      catch(final RuntimeException rte)
      {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
   }
}
