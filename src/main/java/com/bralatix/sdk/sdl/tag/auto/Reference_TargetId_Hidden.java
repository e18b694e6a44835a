/*
 * Boolean tag that is true when the current reference's target id is hidden for the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Hidden extends BooleanTag {
	public
	Reference_TargetId_Hidden(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			boolean result = scope.getCurrentReference().getTargetId().isHidden(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// A failed lookup is logged and answers false, so callers see it as not hidden.
		return false;
	}
}
