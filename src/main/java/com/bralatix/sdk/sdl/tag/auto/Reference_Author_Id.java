/*
 * Writes the id of the current reference's author as text through the inherited Tag write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_Author_Id extends Tag
{
  public Reference_Author_Id(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // String.valueOf supplies the text form of the id; for example, an id of 42 becomes "42".
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> String.valueOf(a_scope.getCurrentReference().getAuthor().getId()));
  }
}
