/*
 * Answers whether the original linked from the current entry's OriginalId is published in the
 * scope's context, as a BooleanTag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Auto generated
 */
public final class Entry_OriginalId_Original_Published extends BooleanTag {
	public Entry_OriginalId_Original_Published(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getOriginalId().getOriginal().isPublished(scope.getContext());
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Both handlers fall through here, so a missing entry, OriginalId or original, or any
		// other runtime error, reads as false and does not stop evaluation.
		return false;
	}
}
