package com.bralatix.sdk.tag;

import com.bralatix.sdk.UserProfile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractUserProfileTag extends BooleanScopeTag {
	protected abstract UserProfile getUserProfile(Scope scope);

	/**
	 * A found profile becomes the current profile, the target of getcurrent lookups, supplies the
	 * current entry and is set as the "profile" variable; null leaves the scope untouched.
	 */
	@Override
	public final boolean isTrue(Scope scope) {
		UserProfile up = getUserProfile(scope);
		if (up != null) {
			scope.setCurrent(UserProfile.class, up);
			// for convenience point @getcurrent to the user profile
			scope.setCurrent(GetProperty.class, up);
			scope.setCurrentEntry(up.getEntry());
			// expose the profile as a variable
			scope.setVariable("profile", up);
			return true;
		} else {
			return false;
		}
	}

}
