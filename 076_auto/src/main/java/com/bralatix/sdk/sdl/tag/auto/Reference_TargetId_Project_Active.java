/*
 * Tests whether the project of the current reference's target id is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Project_Active extends BooleanTag {

	public final boolean isTrue(Scope scope) {
		try {
			// A null project throws into the first catch, and the tag reads false.
			return scope.getCurrentReference().getTargetId().getProject().
				isActive();
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
		return		false;
	}
}
