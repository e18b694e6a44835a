/*
 * Reports whether the current attachment's owner is a named account; a NullPointerException in the
 * chain is logged as a missing object, other runtime errors as warnings, both yielding false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_Owner_NamedAccount extends BooleanTag {

	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentAttachment().getOwner().isNamedAccount();
		} catch (final NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (final RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
