/*
 * Boolean tag that reports whether the current reference's target id is published in the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Published extends BooleanTag {
	public Reference_TargetId_Published(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			// Asks the target id itself, not its original, so it reads the target id's own state.
			return scope.getCurrentReference().getTargetId().
				isPublished(scope.getContext());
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
