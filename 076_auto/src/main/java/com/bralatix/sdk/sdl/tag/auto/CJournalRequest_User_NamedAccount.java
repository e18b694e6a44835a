/*
 * Reports whether the current journal request's user is a named account. Any null in the chain or
 * other runtime error is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_NamedAccount extends BooleanTag {
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentJournalRequest().getUser().isNamedAccount();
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
