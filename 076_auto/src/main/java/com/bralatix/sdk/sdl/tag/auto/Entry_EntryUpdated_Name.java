/*
 * Writes the name of the current entry's updated entry; this lookup uses the no-argument
 * getEntryUpdated, not the journal-request form.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Name
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getName());
    }
    catch(NullPointerException npe)
    {
    	// A missing current or updated entry ends up here as a logged warning, and no name is
    	// written.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
