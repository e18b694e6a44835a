/*
 * Writes the age of the current entry's task milestone, fetched for the current journal request,
 * as text to the SDL output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TaskMilestone_Age extends Tag
{
   public final void eval(Scope scope, PrintWriter out)
      throws IOException
   {
      try
      {
         // getAge takes the scope's context as well, so three values come from the scope: the
         // entry, the journal request and the context.
         write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTaskMilestone(scope.getCurrentJournalRequest()).getAge(scope.getContext())));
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
