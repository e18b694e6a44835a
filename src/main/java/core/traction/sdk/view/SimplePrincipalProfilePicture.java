/*
 * Profile picture owned by an admin Principal rather than a User, so getUser returns null and the
 * principal is the owner.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.view.ProfilePicture;

import java.io.IOException;
import java.util.Objects;

public final class SimplePrincipalProfilePicture extends SimpleOwnedProfilePicture<Principal> {
	public static final SimplePrincipalProfilePicture createInstance(final ProfilePictureFile pictureFile, final Principal principal, final String versionId) {
		// The factory rejects a null file or principal with NullPointerException; versionId is not
		// checked.
		Objects.requireNonNull(pictureFile, "ProfilePictureFile");
		Objects.requireNonNull(principal,   "Principal");
		
		return new SimplePrincipalProfilePicture(pictureFile, principal, versionId);
	}
	
	public SimplePrincipalProfilePicture(final ProfilePictureFile pictureFile, final Principal principal, final String versionId) {
		super(pictureFile, principal, versionId);
	}
	
	@Override public final User getUser() { return null; }
	@Override public final Principal getPrincipal() { return owner; }

	@Override protected final SimplePrincipalProfilePicture createCopyWithOtherVersion(final ProfilePicture.DisplayType type) throws IOException {
		// Swaps in the file for the other display type and keeps the same principal and versionId;
		// any IOException from loading that file propagates.
		return new SimplePrincipalProfilePicture(pictureFile.getOtherVersion(type), owner, this.versionId);
	}
}
