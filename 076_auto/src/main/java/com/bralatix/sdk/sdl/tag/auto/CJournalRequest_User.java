/*
 * Supplies the current journal request's user to UserTag through getUser. It returns null after
 * logging when the request is missing or the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class CJournalRequest_User extends UserTag {
	protected final User getUser(Scope scope) {
		try {
			return scope.getCurrentJournalRequest().getUser();
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
