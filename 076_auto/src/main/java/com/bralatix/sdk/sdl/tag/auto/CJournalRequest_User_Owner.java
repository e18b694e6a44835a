/*
 * Tests whether the current journal request's user is an owner, logging and answering false when
 * the request or user is null or the call throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_Owner extends BooleanTag {
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentJournalRequest().getUser().isOwner();
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
