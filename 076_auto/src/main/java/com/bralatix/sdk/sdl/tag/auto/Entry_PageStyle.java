/*
 * Exposes the current entry's isPageStyle flag to BooleanTag, with no context argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Auto generated
 */
public final class Entry_PageStyle extends BooleanTag {

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().isPageStyle();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Only reached after an exception, such as a missing current entry, has been logged.
		return false;
	}
}
