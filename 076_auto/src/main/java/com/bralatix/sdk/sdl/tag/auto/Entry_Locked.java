/*
 * Reports whether the current entry is locked; with no current entry the null is logged as a
 * missing object and the answer is false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Tag to determine if current entry is locked. */
public final class Entry_Locked extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().isLocked();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
