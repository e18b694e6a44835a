/*
 * Writes the type of the latest version of the current entry's updated entry as text; getType,
 * unlike the status lookup, takes no context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Latest_Type
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getType()));
    }
    catch(NullPointerException npe)
    {
    	// A missing object anywhere in the chain is logged as a warning, and the tag writes
    	// nothing.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
