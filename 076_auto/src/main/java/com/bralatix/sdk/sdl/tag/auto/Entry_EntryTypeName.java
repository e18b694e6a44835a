/*
 * Emits the current entry's type name through write_if_not_null; the name is passed as is, unlike
 * tags such as Entry_EntryType that wrap the value in String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryTypeName
extends Tag
{
  public final void eval(Scope scope, PrintWriter writer)
  throws IOException
  {
    try
    {
      write_if_not_null(writer, scope.getCurrentEntry()
        .getEntryTypeName());
    }
    catch (NullPointerException e)
    {
      // No current entry means a NullPointerException here and a missing-object warning.
      logMissingObjectWarning(scope, e);
    }
    catch (RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
