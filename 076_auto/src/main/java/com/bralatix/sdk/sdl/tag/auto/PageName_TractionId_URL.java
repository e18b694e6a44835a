/*
 * Writes the URL of the current PageName's traction id, built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_URL
    extends Tag
{
  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      // The generator is taken from the scope on each call, so the tag itself keeps no state
      // between evaluations.
      write_if_not_null(out, scope.getVariable(
          "current.PageName", PageName.class
      ).getTractionId().getURL(scope.getCurrentUrlGenerator()));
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
