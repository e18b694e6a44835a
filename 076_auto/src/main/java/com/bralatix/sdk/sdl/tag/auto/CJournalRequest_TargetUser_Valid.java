/*
 * Answers whether the current journal request's target user is valid. A null request or user, or
 * any other runtime error, is logged and turned into false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_TargetUser_Valid extends BooleanTag {
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentJournalRequest().getTargetUser().isValid();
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
