/*
 * Tests whether the label name stored under "current.LabelName" is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class LabelName_Active extends BooleanTag {
	public final boolean isTrue(final Scope scope) {	
		try {
			final LabelName v = (LabelName)scope.getVariable("current.LabelName", LabelName.class);
			return v.isActive();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}

		// Any logged failure, including a null variable, ends here as false.
		return false;
	}
}
