/*
 * Writes the id of the original of the current entry's updated entry as text, produced with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Original_Id
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated().getOriginal().getId()));
    }
    catch(NullPointerException npe)
    {
    	// A missing current entry, updated entry or original is logged here as a warning, and no
    	// id is written.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
