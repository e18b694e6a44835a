/*
 * Writes, as text via String.valueOf, the fqid of the original of the current entry's updated
 * entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Original_Fqid
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated().getOriginal().getFqid()));
    }
    catch(NullPointerException npe)
    {
    	// NullPointerException comes before RuntimeException because it is a subclass; the swapped
    	// order would not compile.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
