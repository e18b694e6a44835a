/*
 * Supplies the profile tag with the current user's profile, fetched with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserProfileTag;

/**
 *  <p>
 *  Retrieves the current user's profile.
 */
public final class User_profile extends AbstractUserProfileTag  {

	public User_profile(Configuration conf) {
		super(conf);
	}

	protected final UserProfile getUserProfile(Scope scope) {
		// The fetch stays inside the lambda, so it runs only when the inherited helper calls it;
		// null goes along as the default.
		ExceptionThrower<UserProfile> t = () -> scope.getCurrentUser().getProfile(scope.getContext());
		UserProfile profile = getObjectWithDefaultErrorHandling(scope, t, null);
		return profile;
	}
}
