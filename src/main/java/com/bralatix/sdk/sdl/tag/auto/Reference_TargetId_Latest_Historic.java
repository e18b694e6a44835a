/*
 * Boolean tag that is true when the target id's latest object is historic in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Latest_Historic extends BooleanTag {
	public
	Reference_TargetId_Latest_Historic(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			// getLatest is resolved first; a null there throws before isHistoric runs and is
			// logged as a missing object.
			boolean result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext())
					.isHistoric(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
