/*
 * User tag resolving the owner of the current file's first lock: getUser wraps
 * getFirstLock().getOwner() in a lambda for getObjectWithDefaultErrorHandling, with null as the
 * default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class File_FirstLock_Owner extends AbstractUserTag {

	// Construction

	public File_FirstLock_Owner(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	protected final User getUser(final Scope s) {
		return this.getObjectWithDefaultErrorHandling(s, () -> {
			return s.getCurrentFile().getFirstLock().getOwner();
		}, null);
	}
}
