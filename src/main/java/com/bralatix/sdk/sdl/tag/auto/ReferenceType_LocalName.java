/*
 * Writes the local name of the scope's current ReferenceType through the inherited Tag write
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class ReferenceType_LocalName extends Tag
{
  public ReferenceType_LocalName(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // The lookup is deferred into the supplier, so it runs within the helper call.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrent(ReferenceType.class).getLocalName());
  }
}
