/*
 * Boolean tag that is true only when the tag's attributes or variables resolve to a valid user and
 * the scope's current user's isFollower check passes for that user.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class UserFollower extends BooleanTag
{

	public UserFollower(Configuration config) {
		super(config);
	}
	@Override
	public final boolean isTrue(Scope scope)
	{
		User otherUser = UserTag.getUserFromAttributes(this, scope);
		return otherUser != null && scope.getCurrentUser().isFollower(otherUser);
	}
}
