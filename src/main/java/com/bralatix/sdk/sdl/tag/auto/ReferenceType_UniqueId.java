/*
 * Writes the unique id of the scope's current ReferenceType as text through the inherited Tag
 * write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class ReferenceType_UniqueId extends Tag
{
  public ReferenceType_UniqueId(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // String.valueOf converts the id into the text the supplier must return; for example, an id of
    // 7 becomes "7".
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> String.valueOf(a_scope.getCurrent(ReferenceType.class).getUniqueId()));
  }
}
