/*
 * Tests whether the project behind the current item's traction id is active, answering false when
 * any link is null or evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Item_TractionId_Project_Active extends BooleanTag {
	public final boolean isTrue(final Scope scope) {	
		try {
			return scope.getCurrentItem().getTractionId().getProject().isActive();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}

		return false;
	}
}
