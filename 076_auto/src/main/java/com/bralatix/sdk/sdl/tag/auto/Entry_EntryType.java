/*
 * Writes the current entry's type as text, using String.valueOf on the value returned by
 * getEntryType.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryType
extends Tag
{
  public final void eval(Scope scope, PrintWriter writer)
  throws IOException
  {
    try
    {
      write_if_not_null(writer, String.valueOf(
        scope.getCurrentEntry()
          .getEntryType()));
    }
    catch (NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      // Catches failures other than a null entry, logs them as unexpected and leaves the output
      // untouched.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
