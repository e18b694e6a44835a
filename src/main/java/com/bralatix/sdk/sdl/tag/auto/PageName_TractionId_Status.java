/*
 * Writes the status of the scope's "current.PageName" traction id as text, resolved against the
 * scope's context. Failures are logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_Status
    extends Tag
{
  public PageName_TractionId_Status(Configuration configuration) {
      super(configuration);
  }

  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      final PageName pageName = scope.getVariable("current.PageName", PageName.class);
      // The context passed to getStatus comes from the same scope as the page name.
      write_if_not_null(out, String.valueOf(pageName.getTractionId().getStatus(scope.getContext())));
    }
    catch(NullPointerException e)
    {
      // A null page name or traction id ends up here, so this tag writes no value.
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
