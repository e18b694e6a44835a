/*
 * Writes the preferred email of the current reference's author, asking for it with the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_Author_PreferredEmail extends Tag
{
  public Reference_Author_PreferredEmail(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // getContext is read when the supplier runs, so the email lookup uses the context the scope
    // holds at that moment.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrentReference().getAuthor().getPreferredEmail(a_scope.getContext()));
  }
}
