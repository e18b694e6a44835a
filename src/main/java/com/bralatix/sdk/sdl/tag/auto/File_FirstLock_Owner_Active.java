/*
 * Boolean tag whose isTrue asks whether the first lock's owner isActive(); the three-step chain
 * runs inside the lambda given to isTrueWithDefaultErrorHandling, with false as the default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_FirstLock_Owner_Active extends BooleanTag {

	// Construction

	public File_FirstLock_Owner_Active(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final boolean isTrue(final Scope s) {
		return this.isTrueWithDefaultErrorHandling(s, () -> {
			return s.getCurrentFile().getFirstLock().getOwner().isActive();
		}, false);
	}
}
