/*
 * Answers true only when the current user's original-size profile picture is a custom one; a
 * missing user or a failure loading preferences yields false after logging a warning.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;

import java.io.IOException;

/**
 * Indicates whether the current user has uploaded a custom avatar.
 */
public final class UserProfilePictureCustom
		extends BooleanTag {

	public UserProfilePictureCustom(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		User user = scope.getCurrentUser();
		// No current user, so there is no picture to check.
		if (user == null) {
			logMissingObjectWarning(scope, User.class);
			return false;
		}
		ProfilePicture picture;
		try {
			picture = user.getUserPreferences(scope.getContext())
			               .getProfilePicture(ProfilePicture.DisplayType.ORIGINAL);
		} catch (AuthenticationException | IOException e) {
			// Load failures are treated as having no custom picture rather than propagating the
			// exception.
			Debug.logWarning(Debug.sdl, e, "Failed to load original version of profile picture for " + user);
			return false;
		}
		if (picture.isCustom()) {
			return true;
		} else {
			return false;
		}
	}
}
