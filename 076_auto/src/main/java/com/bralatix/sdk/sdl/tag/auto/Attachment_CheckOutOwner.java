/*
 * Supplies the current attachment's check-out owner to the UserTag base, returning null when the
 * attachment is missing or the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class Attachment_CheckOutOwner extends UserTag {
	protected final User getUser(Scope scope) {
		try {
			// A null owner is returned as is, without a warning; only a missing attachment or
			// another failure is logged.
			return scope.getCurrentAttachment().getCheckOutOwner();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		return null;
	}
}
