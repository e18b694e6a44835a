/*
 * Writes the name of the original reached from the current PageName's traction id, which is read
 * from the "current.PageName" scope variable; failures are logged instead of being thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_Original_Name
    extends Tag
{
  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getVariable(
          "current.PageName", PageName.class
      ).getTractionId().getOriginal().getName());
    }
    catch(NullPointerException e)
    {
      // A null result at any step of the chain lands here and is logged as a missing object, so
      // nothing is written.
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
