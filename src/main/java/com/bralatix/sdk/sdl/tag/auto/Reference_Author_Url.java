/*
 * Writes the URL of the current reference's author, built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_Author_Url extends Tag
{
  public Reference_Author_Url(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // The URL generator is taken from the scope when the helper invokes the supplier.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrentReference().getAuthor().getUrl(a_scope.getCurrentUrlGenerator()));
  }
}
