/*
 * Acts as a BooleanTag condition that reports whether the scope's current RapidSelectorToken is
 * ambiguous, using the inherited isTrue helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class RapidSelectorToken_Ambiguous extends BooleanTag
{
  public RapidSelectorToken_Ambiguous(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final boolean isTrue(Scope a_scope)
  {
    // The result is whatever the helper returns for the deferred isAmbiguous call, with false as
    // the helper's last argument.
    return isTrueWithDefaultErrorHandling(a_scope,
      () -> a_scope.getCurrent(RapidSelectorToken.class).isAmbiguous(), false);
  }
}
