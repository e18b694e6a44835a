/*
 * Writes the active name of the scope's current ReferenceType through the inherited Tag write
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class ReferenceType_ActiveName extends Tag
{
  public ReferenceType_ActiveName(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // The ReferenceType is looked up only when the helper invokes the supplier.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrent(ReferenceType.class).getActiveName());
  }
}
