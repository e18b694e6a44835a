/*
 * Builds file names and URL path segments for profile pictures by display type, and hands out
 * per-entity adapters bound to this manager. getManagerForUser and getManagerForPrincipal each
 * return a new adapter on every call.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.journal.atom.User_;

import java.io.File;

import tsi.sdk.admin.principal.Principal_;

abstract public class AbstractProfilePictureManager<U extends User_> implements ProfilePictureManager<U> {
	public static final String DISPLAY_TYPE_URL_PATH_PREFIX = "picture";
	public static final String RESIZED_PICTURE_FILES_URL_PATH = "resized";
	
	/**
	 * A listed type gets "-" plus its name as a suffix; a type missing from the switch gets no
	 * suffix. A bare prefix goes under RESIZED_PICTURE_FILES_URL_PATH: prefix "abc", type name n
	 * and extension "png" give "resized" + separator + "abc-n.png". A prefix that already contains
	 * a separator is kept as is. A null extension adds no dot, and a null type throws
	 * NullPointerException at the switch.
	 */
	public static final String getFileNameForDisplayType(final ProfilePicture.DisplayType customType, final String filePre, final String fileExt) {
		
		String suffix = null;
		switch (customType) {
			case SMALL:
			case MEDIUM:
			case LARGE:
			case TINY:
			case MICRO:
			case BANNER:
				suffix = customType.getName();
		}
		
		if (suffix != null) {
			if (!filePre.contains(File.separator)) {
				return RESIZED_PICTURE_FILES_URL_PATH + File.separator + filePre + "-" + suffix + ((fileExt == null) ? "" : ("." + fileExt));
			} else {
				return filePre + "-" + suffix + ((fileExt == null) ? "" : ("." + fileExt));
			}
		} else {
			return filePre + ((fileExt == null) ? "" : ("." + fileExt));
		}
	}
	
	
	/**
	 * Gives "picture-" followed by the type's name.
	 */
	public static final String getDisplayTypeURLPath(ProfilePicture.DisplayType type) {
		return DISPLAY_TYPE_URL_PATH_PREFIX + "-" + type.getName();
	}
	

	@Override
	final public EntityProfilePictureManager<U> getManagerForUser(U user) {
		return new UserProfilePictureManagerAdapter<U>(this, user);
	}
	

	@Override
	final public EntityProfilePictureManager<Principal_> getManagerForPrincipal(PrincipalEncodingParts encodingParts) {
		return new PrincipalProfilePictureManagerAdapter(this, encodingParts);
	}
}
