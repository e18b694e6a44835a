/*
 * Supplies the current attachment's owner to the UserTag base; a NullPointerException is logged as
 * a missing object, other runtime errors as warnings, and either case returns null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class Attachment_Owner extends UserTag {

	protected final User getUser(final Scope scope) {
		try {
			return scope.getCurrentAttachment().getOwner();
		} catch (final NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (final RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return null;
	}

}
