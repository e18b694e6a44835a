/*
 * Loops over the follow relationships of a user, by default the scope's current user; the type
 * setting picks followers or followed users, the sort attribute orders them, and each pass exposes
 * the start date as a variable and makes the other user current.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

public class FollowUsers extends SimpleIteratorLoopTag<User.FollowRelationship> {
	public static final String VAR_FOLLOW_START_DATE = "follow.startdate";
	public static final String PROP_NAME_TYPE = "type";

	public static final String TYPE_FOLLOWING = "following";
	public static final String TYPE_FOLLOWERS = "followers";
	public static final String ATTR_SORT = "sort";

	public static final FollowType getFollowTypeFromTag(GetProperty tagConfig) {
		return FollowType.getFollowType(SimpleProperties.loadString(tagConfig, PROP_NAME_TYPE, TYPE_FOLLOWING));
	}

	public enum FollowType {
		Outgoing,
		Incoming;

		public static final FollowType getFollowType(String type) {
			// Only the exact text "followers" gives Incoming; "following", null or any other value
			// gives Outgoing.
			if (TYPE_FOLLOWERS.equals(type)) {
				return Incoming; 
			} else {
				return Outgoing;
			}
		}
	}


	@Override
	protected final Iterable<? extends User.FollowRelationship> getValues(Scope scope, Scope loopScope) {
		User user = getUser(scope);
		// With no user, getValues returns null instead of an iterable.
		if (user == null) return null;
		switch (getFollowType()) {
		case Incoming: 
			return user.getFollowers(scope.getContext(), getSortOrder(scope));
		default:
			return user.getFollowing(scope.getContext(), getSortOrder(scope));
		}
	}

	@Override
	protected void modifyScope(Scope scope, Iterable<? extends User.FollowRelationship> values, User.FollowRelationship value, int loopIdx) {
		scope.setVariable(VAR_FOLLOW_START_DATE, value.getFollowStartDate());
		// Making the related user current lets nested user tags describe the other side of the
		// relationship rather than the original user.
		scope.setCurrentUser(value.getFollowingOrFollowerUser());
	}
	
	protected User getUser(Scope scope) {
		return scope.getCurrentUser();
	}

	protected FollowType getFollowType() {
		return getFollowTypeFromTag(getConfiguration());
	}
	
	protected User.FollowRelationship.SortOrder getSortOrder(Scope scope) {
		return User.FollowRelationship.SortOrder.getByNameOrMnemonic(getAttributeValue(ATTR_SORT, scope));
	}
}
