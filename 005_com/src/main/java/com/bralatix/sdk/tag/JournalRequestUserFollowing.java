/*
 * True when the context's user follows the user named by the tag's attributes, or the scope's
 * current user when no attribute resolves one.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class JournalRequestUserFollowing
        extends
        BooleanTag {

  @Override
  public final boolean isTrue(final Scope scope) {
    User otherUser = UserTag.getUserFromAttributes(this, scope);
    if (otherUser == null) {
      otherUser = scope.getCurrentUser();
    }
    return scope
        .getContext()
        .getUser()
        .isFollowing(otherUser);
  }
}
