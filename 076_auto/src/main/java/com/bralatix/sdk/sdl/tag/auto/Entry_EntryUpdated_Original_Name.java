/*
 * Writes the name of the original of the current entry's updated entry, passing it to
 * write_if_not_null without String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Original_Name
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getOriginal().getName());
    }
    catch(NullPointerException npe)
    {
    	// A null current entry, updated entry or original is logged here, and no name is written.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
