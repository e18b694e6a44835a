/*
 * Reports whether the profile entry of the current journal request's user is current, passing the
 * scope's context to both getProfileEntry and isCurrent. A null entry or other failure is logged
 * and gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Current extends BooleanTag {
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).isCurrent(scope.getContext());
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
