/*
 * Tests whether the requesting user follows another user, who is taken from the tag's attributes
 * or, if none is given, from the scope's current user.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class JournalRequestUserFollowing extends BooleanTag {

	public JournalRequestUserFollowing(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		User otherUser = UserTag.getUserFromAttributes(this, scope);
		if(otherUser == null) otherUser = scope.getCurrentUser();  // was already set by outer tag
		return scope.getContext().getUser().isFollowing(otherUser);
	}
}
