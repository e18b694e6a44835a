/*
 * Writes the section id of the original behind the current entry's traction id to the SDL output,
 * logging instead when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_TractionId_Original_SectionId extends Tag
{
  public Entry_TractionId_Original_SectionId(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getCurrentEntry().getTractionId().getOriginal().getSectionId());
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      // Failures other than a null link are logged under a fixed message, and eval returns
      // normally instead of propagating them.
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
  }
}
