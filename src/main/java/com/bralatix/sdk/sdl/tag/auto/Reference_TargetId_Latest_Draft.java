/*
 * Boolean tag that is true when the latest object reached from the current reference's target id
 * is draft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Latest_Draft extends BooleanTag {
	public
	Reference_TargetId_Latest_Draft(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			boolean result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext())
					.isDraft(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Failures in resolving the latest object or in the draft check itself both end here as
		// false after being logged.
		return false;
	}
}
