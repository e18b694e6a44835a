/*
 * Writes the traction id of the current entry's task goal, fetched for the current journal
 * request, as text to the SDL output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TaskGoal_TractionId extends Tag
{
   public final void eval(Scope scope, PrintWriter out)
      throws IOException
   {
      try
      {
         // String.valueOf turns the id into text before it reaches write_if_not_null, and a null
         // entry or goal goes to the catch below.
         write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).getTractionId()));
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
