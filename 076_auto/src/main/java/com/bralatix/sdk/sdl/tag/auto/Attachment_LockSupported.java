/*
 * Reports whether the current attachment supports locking; a NullPointerException is logged as a
 * missing object, other runtime errors as warnings, and either case yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_LockSupported extends BooleanTag {

	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentAttachment().isLockSupported();
		} catch (final NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (final RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
