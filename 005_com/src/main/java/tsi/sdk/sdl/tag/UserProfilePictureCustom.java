/*
 * True when the scope's current user has a custom profile picture at the original display type.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

public final class UserProfilePictureCustom extends BooleanTag
{

	public UserProfilePictureCustom(Configuration config) {
		super(config);
	}
	@Override
	public final boolean isTrue(Scope scope)
	{
		// The cast requires a non-null current user of type User_; any other value throws instead
		// of returning false.
		UserDataInterpreter userData = ((User_) scope.getCurrentUser()).getUserDataInterpreter();
		return userData.getProfilePicture(ProfilePicture.DisplayType.ORIGINAL).isCustom();
	}
}
