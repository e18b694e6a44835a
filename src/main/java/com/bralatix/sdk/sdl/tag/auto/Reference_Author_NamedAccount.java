/*
 * Acts as a BooleanTag condition that reports whether the current reference's author has a named
 * account.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Reference_Author_NamedAccount extends BooleanTag
{
  public Reference_Author_NamedAccount(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final boolean isTrue(Scope a_scope)
  {
    // The deferred isNamedAccount call goes through the inherited helper, with false as its last
    // argument.
    return isTrueWithDefaultErrorHandling(a_scope,
      () -> a_scope.getCurrentReference().getAuthor().isNamedAccount(), false);
  }
}
