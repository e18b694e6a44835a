/*
 * Boolean tag that is true only when the tag's attributes or variables resolve to a valid user and
 * the scope's current user's isFollowing check passes for that user.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class UserFollowing extends BooleanTag {

	public UserFollowing(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		User otherUser = UserTag.getUserFromAttributes(this, scope);
		return otherUser != null && scope.getCurrentUser().isFollowing(otherUser);
	}

}
