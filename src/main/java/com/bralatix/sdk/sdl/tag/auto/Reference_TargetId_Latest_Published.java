/*
 * Boolean tag that is true when the target id's latest object is published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Latest_Published extends BooleanTag {
	public
	Reference_TargetId_Latest_Published(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			boolean result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext())
					.isPublished(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Any logged failure, even one thrown inside isPublished, reads as not published.
		return false;
	}
}
