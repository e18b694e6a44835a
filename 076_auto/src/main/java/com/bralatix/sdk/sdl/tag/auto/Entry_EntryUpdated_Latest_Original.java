/*
 * Writes, as text, what getOriginal returns for the latest version of the current entry's updated
 * entry; lookup failures are logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Latest_Original
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getOriginal()));
    }
    catch(NullPointerException npe)
    {
    	// Reached when a link in the chain is null; since the write is the last step, no partial
    	// value is written.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
