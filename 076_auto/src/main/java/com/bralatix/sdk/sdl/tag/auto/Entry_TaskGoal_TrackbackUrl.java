/*
 * Writes the trackback URL of the current entry's task goal, fetched for the current journal
 * request, to the SDL output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TaskGoal_TrackbackUrl extends Tag
{
   public final void eval(Scope scope, PrintWriter out)
      throws IOException
   {
      try
      {
         // The scope's current URL generator is passed to getTrackbackUrl along with the entry and
         // journal request taken from the same scope.
         write_if_not_null(out, scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).getTrackbackUrl(scope.getCurrentUrlGenerator()));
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
