/*
 * Writes the status of the traction id's original for the scope's "current.PageName", where the
 * status is looked up against the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_Original_Status
    extends Tag
{
  public PageName_TractionId_Original_Status(Configuration configuration) {
      super(configuration);
  }

  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      final PageName pageName = scope.getVariable("current.PageName", PageName.class);
      // Unlike type and section id, status needs the scope's context, and String.valueOf makes
      // text of the result before it is written.
      write_if_not_null(out, String.valueOf(pageName.getTractionId().getOriginal().getStatus(scope.getContext())));
    }
    catch(NullPointerException e)
    {
      // This handler comes before the general RuntimeException one, because Java requires the
      // subclass catch first.
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
