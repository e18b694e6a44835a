/*
 * Writes the section id of the traction id's original for the scope's "current.PageName". No
 * context is needed, and failures are logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_Original_SectionId
    extends Tag
{
  public PageName_TractionId_Original_SectionId(Configuration configuration) {
      super(configuration);
  }

  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      // The section id goes to write_if_not_null without any conversion to text.
      write_if_not_null(out, scope.getVariable(
          "current.PageName", PageName.class
      ).getTractionId().getOriginal().getSectionId());
    }
    catch(NullPointerException e)
    {
      // A null page name, traction id or original lands here, and the tag then writes no value.
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
