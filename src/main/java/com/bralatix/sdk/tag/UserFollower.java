package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Test if the current user of the scope is a follower of the user given by the
 * attributes.
 */
public final class UserFollower extends BooleanTag {

	public UserFollower(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// look up the other user from the attributes
		User otherUser = UserTag.getUserFromAttributes(this, scope);
		// A null other user gives false; the current user of the scope must be set.
		return (otherUser != null) && scope.getCurrentUser().isFollower(otherUser);
	}

}
