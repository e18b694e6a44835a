/*
 * Tests whether the current journal request's user is a built-in account, logging and returning
 * false when the chain hits null or throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_BuiltInAccount extends BooleanTag {
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentJournalRequest().getUser().isBuiltInAccount();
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
