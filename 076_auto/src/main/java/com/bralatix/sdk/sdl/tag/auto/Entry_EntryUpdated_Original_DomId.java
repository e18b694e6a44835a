/*
 * Writes the DOM id of the original of the current entry's updated entry, passed on without
 * String.valueOf conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Original_DomId
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getOriginal().getDomId());
    }
    catch(NullPointerException npe)
    {
    	// Reached when the current entry, its updated entry or that entry's original is null; the
    	// warning is logged and nothing is written.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
