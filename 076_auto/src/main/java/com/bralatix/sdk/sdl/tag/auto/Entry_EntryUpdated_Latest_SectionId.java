/*
 * Writes the section id of the latest version of the current entry's updated entry, passing the
 * value on directly with no String.valueOf conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Latest_SectionId
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getSectionId());
    }
    catch(NullPointerException npe)
    {
    	// Catches a null link in the chain, for example no current entry; the warning is logged
    	// and evaluation ends without output.
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
