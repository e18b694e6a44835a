/*
 * Writes the type of the scope's "current.PageName" traction id as text, logging a missing-object
 * warning when any step in the chain is null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_Type
    extends Tag
{
  public PageName_TractionId_Type(Configuration configuration) {
      super(configuration);
  }

  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      final PageName pageName = scope.getVariable("current.PageName", PageName.class);
      // String.valueOf converts the type to text before write_if_not_null sees it.
      write_if_not_null(out, String.valueOf(pageName.getTractionId().getType()));
    }
    catch(NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      // Other runtime failures get the general warning instead of reaching the template's caller.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
