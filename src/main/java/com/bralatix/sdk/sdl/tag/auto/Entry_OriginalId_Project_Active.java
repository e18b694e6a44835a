/*
 * Tells whether the project returned by the current entry's OriginalId is active. It stops at that
 * project and does not go on to the original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Auto generated
 */
public final class Entry_OriginalId_Project_Active extends BooleanTag {
	public Entry_OriginalId_Project_Active(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getOriginalId().getProject().isActive();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// False covers both an inactive project and a failed lookup, so callers cannot tell the
		// two apart.
		return false;
	}
}
