/*
 * Writes the handle of the current reference's author through the inherited Tag write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_Author_Handle extends Tag
{
  public Reference_Author_Handle(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // The chained lookups run lazily, inside the supplier the helper invokes.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrentReference().getAuthor().getHandle());
  }
}
