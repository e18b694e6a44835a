/*
 * Writes the URL of the latest version of the current entry's updated entry, built from the
 * scope's current URL generator instead of its context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Latest_URL
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
    }
    catch(NullPointerException npe)
    {
    	// Covers a null anywhere before the write, such as a missing updated entry; the warning is
    	// logged with the scope and nothing is written.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
