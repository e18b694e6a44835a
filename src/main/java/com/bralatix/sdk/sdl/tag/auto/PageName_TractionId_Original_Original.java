/*
 * Writes the original of the original of the traction id of the scope's "current.PageName" as
 * text, logging a warning and writing no value when any step fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_Original_Original
    extends Tag
{
  public PageName_TractionId_Original_Original(Configuration configuration) {
      super(configuration);
  }

  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      final PageName pageName = scope.getVariable("current.PageName", PageName.class);
      // Each link in this chain must be non-null, and String.valueOf turns the final value into
      // text before it is written.
      write_if_not_null(out, String.valueOf(pageName.getTractionId().getOriginal().getOriginal()));
    }
    catch(NullPointerException e)
    {
      // This NullPointerException handler has to stay ahead of the RuntimeException one, because
      // Java rejects a subclass catch placed after its superclass.
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
