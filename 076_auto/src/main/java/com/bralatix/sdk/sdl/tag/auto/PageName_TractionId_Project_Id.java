/*
 * Writes the id of the project behind the current PageName's traction id, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_Project_Id
    extends Tag
{
  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      // String.valueOf makes a string of the id before write_if_not_null receives it; the chain
      // must finish before anything is written.
      write_if_not_null(out, String.valueOf(scope.getVariable(
          "current.PageName", PageName.class
      ).getTractionId().getProject().getId()));
    }
    catch(NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
