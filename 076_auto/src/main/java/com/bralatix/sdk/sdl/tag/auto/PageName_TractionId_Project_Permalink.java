/*
 * Writes the permalink of the project behind the current PageName's traction id, built with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_Project_Permalink
    extends Tag
{
  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getVariable(
          "current.PageName", PageName.class
      ).getTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
    }
    catch(NullPointerException e)
    {
      // Failures in the PageName, traction id or project lookup are logged as a missing object,
      // and no link is written.
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
