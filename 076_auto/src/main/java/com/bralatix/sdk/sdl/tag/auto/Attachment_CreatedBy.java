/*
 * Supplies the current attachment's creator to the UserTag base, or null after logging when the
 * attachment cannot be read.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class Attachment_CreatedBy extends UserTag {
	protected final User getUser(Scope scope) {
		try {
			// A null creator is returned without a warning; only exceptions are logged.
			return scope.getCurrentAttachment().getCreatedBy();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		return null;
	}
}
