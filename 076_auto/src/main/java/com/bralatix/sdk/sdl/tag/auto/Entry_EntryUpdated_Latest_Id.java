/*
 * Writes the id of the latest version of the current entry's updated entry as text, logging a
 * warning instead of throwing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Latest_Id
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getId()));
    }
    catch(NullPointerException npe)
    {
    	// A null link in the chain, such as no current entry, lands here; the write call comes
    	// last, so nothing is written for this tag.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
