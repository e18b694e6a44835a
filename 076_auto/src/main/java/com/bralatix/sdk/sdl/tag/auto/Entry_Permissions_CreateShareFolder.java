/*
 * Answers whether the current entry's permissions allow creating a share folder.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Auto generated
 */
public final class Entry_Permissions_CreateShareFolder extends BooleanTag {

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getPermissions().canCreateShareFolder();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// A missing entry or permissions object, or any other runtime error, yields false and so
		// denies the permission.
		return false;
	}
}
