/*
 * Boolean tag that is true when the context's user follows another user, taken from the tag
 * attributes or, failing that, from the scope's current user.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class JournalRequestUserFollowing extends BooleanTag {

  public JournalRequestUserFollowing(Configuration config) {
    super(config);
  }

  @Override
  final public boolean isTrue(Scope scope) {
    User otherUser = UserTag.getUserFromAttributes(this, scope);
    if (otherUser == null) {
      otherUser = scope.getCurrentUser();
    }
    return scope.getContext().getUser().isFollowing(otherUser);
  }
}
