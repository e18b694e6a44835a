/*
 * Tells whether the current entry's OriginalId itself is published in the scope's context, without
 * going on to its original or project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Auto generated
 */
public final class Entry_OriginalId_Published extends BooleanTag {
	public Entry_OriginalId_Published(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getOriginalId().isPublished(scope.getContext());
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Any logged failure ends here, so a missing entry or OriginalId reads the same as an
		// unpublished one.
		return false;
	}
}
