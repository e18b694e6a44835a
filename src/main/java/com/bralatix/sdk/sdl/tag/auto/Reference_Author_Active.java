/*
 * Acts as a BooleanTag condition that reports whether the author of the scope's current reference
 * is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Reference_Author_Active extends BooleanTag
{
  public Reference_Author_Active(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final boolean isTrue(Scope a_scope)
  {
    // The deferred isActive call goes through the inherited helper, with false as its last
    // argument.
    return isTrueWithDefaultErrorHandling(a_scope,
      () -> a_scope.getCurrentReference().getAuthor().isActive(), false);
  }
}
