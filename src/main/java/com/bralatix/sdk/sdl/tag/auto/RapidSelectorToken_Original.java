/*
 * Writes the original form of the scope's current RapidSelectorToken through the inherited Tag
 * write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class RapidSelectorToken_Original extends Tag
{
  public RapidSelectorToken_Original(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // The token lookup runs lazily, inside the supplier that the helper calls.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrent(RapidSelectorToken.class).getOriginal());
  }
}
