/*
 * Boolean tag that is true when the current user is a follower of the user named by the tag's
 * attributes, and false when that user cannot be resolved.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class UserFollower extends BooleanTag {

	@Override
	public final boolean isTrue(Scope scope) {
		final User otherUser = UserTag.getUserFromAttributes(this, scope);
		return (otherUser != null) && scope.getCurrentUser().isFollower(otherUser);
	}
}
