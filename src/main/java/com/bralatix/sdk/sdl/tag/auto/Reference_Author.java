/*
 * Hands the author of the scope's current reference to the AbstractUserTag base class as the user
 * it works with.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * Return the user associated with the reference's author.
 */
public final class Reference_Author extends AbstractUserTag
{
  public Reference_Author(Configuration a_configuration)
  {
    super(a_configuration);
  }

  /**
   * getAuthor runs only when the helper invokes the supplier, with null as the helper's last
   * argument.
   */
  protected final User getUser(Scope a_scope)
  {
    return getObjectWithDefaultErrorHandling(a_scope,
      () -> a_scope.getCurrentReference().getAuthor(), null);
  }
}
