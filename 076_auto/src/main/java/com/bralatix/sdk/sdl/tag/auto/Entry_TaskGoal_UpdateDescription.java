/*
 * Writes the update description of the current entry's task goal, fetched for the current journal
 * request, to the SDL output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TaskGoal_UpdateDescription extends Tag
{
   public final void eval(Scope scope, PrintWriter out)
      throws IOException
   {
      try
      {
         write_if_not_null(out, scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).getUpdateDescription());
      }
      catch(final NullPointerException npe)
      {
         // A null entry or task goal throws here, so nothing is written and only a missing-object
         // warning is logged.
         logMissingObjectWarning(scope, npe);
      }
      catch(final RuntimeException rte)
      {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
   }
}
