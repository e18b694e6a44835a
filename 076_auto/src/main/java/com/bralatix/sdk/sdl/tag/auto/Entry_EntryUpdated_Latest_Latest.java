/*
 * Writes, as text, the result of asking the latest version of the current entry's updated entry
 * for its own latest value in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class Entry_EntryUpdated_Latest_Latest
extends com.bralatix.sdk.sdl.Tag
{
  public final void eval(Scope scope, java.io.PrintWriter out)
    throws IOException
  {
    try
    {
      write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getLatest(scope.getContext())));
    }
    catch(NullPointerException npe)
    {
    	logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      // NullPointerException is caught first because it is a RuntimeException subclass; in the
      // reverse order its catch would be unreachable and would not compile.
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }

  }

}
