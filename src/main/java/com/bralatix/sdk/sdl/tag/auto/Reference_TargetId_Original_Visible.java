/*
 * Boolean tag that reports whether the original of the current reference's target id is visible in
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Original_Visible extends BooleanTag {
	public Reference_TargetId_Original_Visible(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentReference().getTargetId().getOriginal().
				isVisible(scope.getContext());
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
		// Reached after either catch, so failure reads as not visible.
		return		false;
	}
}
