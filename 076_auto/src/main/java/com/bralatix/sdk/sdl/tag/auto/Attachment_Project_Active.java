/*
 * Reports whether the current attachment's project is active; a NullPointerException in the chain
 * is logged as a missing object, other runtime errors as warnings, and both yield false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_Project_Active extends BooleanTag {

	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentAttachment().getProject().isActive();
		} catch (final NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (final RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
