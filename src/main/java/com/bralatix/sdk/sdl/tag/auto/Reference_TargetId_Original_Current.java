/*
 * Boolean tag that is true when the original of the current reference's target id is current in
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Original_Current extends BooleanTag {
	public
	Reference_TargetId_Original_Current(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			// getOriginal takes no context, unlike getLatest in the sibling tags; only isCurrent
			// receives it.
			boolean result = scope.getCurrentReference().getTargetId().getOriginal().isCurrent(scope.getContext());
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
