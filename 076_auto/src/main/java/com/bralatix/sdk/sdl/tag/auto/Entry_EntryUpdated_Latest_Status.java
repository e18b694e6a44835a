/*
 * Writes the status of the latest version of the current entry's updated entry, resolved in the
 * scope's context and turned into text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Latest_Status
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getStatus(scope.getContext())));
    }
    catch(NullPointerException npe)
    {
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      // Other runtime errors from the status lookup are logged with a generic message rather than
      // being passed to the caller.
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
